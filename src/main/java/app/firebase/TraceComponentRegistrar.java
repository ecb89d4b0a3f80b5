package app.firebase;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import r3.e_2;
import r3.j_2;

public class TraceComponentRegistrar implements j_2 {

    /**
     * The section is ended in finally so a throwing factory still keeps begin and end paired.
     */
    private static Object createTraced(String name, r3.c_2 component, e_2 container) {
        try {
            ComponentTracer.beginSection(name);
            return component.h().a(container);
        } finally {
            ComponentTracer.endSection();
        }
    }

    @Override
    public List<r3.c_2<?>> a(ComponentRegistrar registrar) {
        List<r3.c_2<?>> list = new ArrayList<>();
        // Unnamed components are added unchanged, and the result keeps the registrar's order.
        for(r3.c_2<?> component : registrar.getComponents()) {
            String name = component.i();
            // Named components get a factory that traces their creation
            if(name != null) {
                // component is reassigned below and cannot be captured by the lambda, so original
                // holds the unwrapped one.
                r3.c_2<?> original = component;
                component = component.t(container -> createTraced(name, original, container));
            }
            list.add(component);
        }
        return list;
    }
}
