package com.fensabex.core.workflow.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the workflow model's project. Its file holds plain key=value lines ('#' starts a
 * comment): {@code variable.<name>=<value>} and {@code workflow.<workflow>.input.<port>=<value>}.
 */
public class Project {
    private final Map<String, Variable<?>> variables = new LinkedHashMap<>();
    private final Map<String, Workflow> workflows = new LinkedHashMap<>();

    public static Project read(Path file) throws IOException {
        Project project = new Project();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            int input = key.indexOf(".input.", "workflow.".length());
            if (key.startsWith("variable.")) {
                project.variables.put(key.substring("variable.".length()), new Variable<>(value));
            } else if (key.startsWith("workflow.") && input > 0) {
                String name = key.substring("workflow.".length(), input);
                project.workflows.computeIfAbsent(name, Workflow::new).getPublishedInputs()
                    .put(key.substring(input + ".input.".length()), new Port<>(value));
            }
        }
        return project;
    }

    /** null when there is no variable of that name. */
    public Variable<?> getVariable(String name) {
        return variables.get(name);
    }

    public Map<String, Variable<?>> getVariables() {
        return variables;
    }

    /** In file order. */
    public List<Workflow> getWorkflows() {
        return new ArrayList<>(workflows.values());
    }
}
