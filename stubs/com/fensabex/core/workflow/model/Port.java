package com.fensabex.core.workflow.model;

/**
 * Stand-in for the workflow model's port: like a variable, a value held as text.
 */
public class Port<T> extends Variable<T> {
    public Port(String value) {
        super(value);
    }
}
