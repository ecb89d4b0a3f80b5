/*
 * Builds registry component specs that each contribute a LibraryInfo: one with a fixed name and
 * version, and one whose version is read from the container's Context when the registry runs its
 * factory. The contextual spec declares Context as a required dependency, so the lookup in
 * createLibraryInfo can supply it.
 */
package app.components;

import android.content.Context;

import registry.ComponentLookup;
import registry.ComponentSpec;
import registry.DependencySpec;

public class ComponentFactory {
    public static ComponentSpec<?> libraryComponent(String name, String version) {
        return ComponentSpec.of(LibraryInfo.create(name, version), LibraryInfo.class);
    }

    public static ComponentSpec<?> contextLibraryComponent(String libraryName, Extractor<Context> versionExtractor) {
        return ComponentSpec.intoSetBuilder(LibraryInfo.class).add(DependencySpec.required(Context.class)).factory((container) -> {
            return createLibraryInfo(libraryName, versionExtractor, container);
        }).build();
    }

    private static LibraryInfo createLibraryInfo(String libraryName, Extractor<Context> versionExtractor, ComponentLookup container) {
        String version = versionExtractor.extract((Context) container.get(Context.class));
        return LibraryInfo.create(libraryName, version);
    }

    public interface Extractor<T> {
        String extract(T t);
    }
}
