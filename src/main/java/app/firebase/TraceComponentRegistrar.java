/*
 * Rewrites each component a registrar supplies so that creating any component with a name is
 * wrapped in a named trace section. `processRegistrar` keeps the components in their order.
 * Components without a name pass through untouched. Named components are swapped for a copy whose
 * factory calls `createTraced`, which opens the section, runs the original factory and closes the
 * section.
 */
package app.firebase;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TraceComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * The section is closed in `finally`, so a factory that throws still leaves begin and end
     * calls balanced.
     */
    private static Object createTraced(String name, Component component, ComponentContainer container) {
        try {
            ComponentTracer.beginSection(name);
            return component.getFactory().create(container);
        } finally {
            ComponentTracer.endSection();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> list = new ArrayList<>();
        for(Component<?> component : registrar.getComponents()) {
            String name = component.getName();
            // Named components get a factory that traces their creation
            if(name != null) {
                // `component` is reassigned below, so the lambda captures this separate final
                // reference to the unwrapped component; capturing the loop variable would not
                // compile.
                Component<?> original = component;
                component = component.withFactory(container -> createTraced(name, original, container));
            }
            list.add(component);
        }
        return list;
    }
}
