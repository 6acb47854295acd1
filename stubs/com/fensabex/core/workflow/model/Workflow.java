package com.fensabex.core.workflow.model;

/**
 * Stand-in for the workflow model's workflow: a name and its published inputs.
 */
public class Workflow {
    private final String name;
    private final PortList publishedInputs = new PortList();

    public Workflow(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PortList getPublishedInputs() {
        return publishedInputs;
    }
}
