package com.fensabex.core.workflow.model;

import java.util.LinkedHashMap;

/**
 * Stand-in for the workflow model's port list: ports by name, in file order.
 */
public class PortList extends LinkedHashMap<String, Port<?>> {
    /** null when there is no port of that name. */
    public Port<?> getPortByName(String name) {
        return get(name);
    }
}
