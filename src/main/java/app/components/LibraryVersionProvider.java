/*
 * Produces a user-agent string that lists libraries as name/version pairs. The registry spec asks
 * for the set of LibraryInfo. The constructor formats that set once, and each getUserAgent call
 * appends a freshly formatted list taken from the HeartBeatInfoSource instance.
 */
package app.components;

import java.util.Iterator;
import java.util.Set;

import registry.ComponentLookup;
import registry.ComponentSpec;
import registry.DependencySpec;

public class LibraryVersionProvider implements VersionProvider {
    private final HeartBeatInfoSource heartBeatInfo;
    private final String versionString;

    LibraryVersionProvider(Set<LibraryInfo> libraries, HeartBeatInfoSource heartBatInfo) {
        this.versionString = buildVersionString(libraries);
        this.heartBeatInfo = heartBatInfo;
    }

    public static ComponentSpec<VersionProvider> createComponent() {
        return ComponentSpec.builder(VersionProvider.class).add(DependencySpec.setOf(LibraryInfo.class))
                .factory(container -> createFromContainer(container)).build();
    }

    /**
     * Joins entries as name/version, separated by single spaces with no trailing space. For
     * example, entries a 1.0 and b 2 give "a/1.0 b/2", in the set iterator's order. An empty set
     * gives an empty string.
     */
    private static String buildVersionString(Set<LibraryInfo> provider) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryInfo> it = provider.iterator();

        while(it.hasNext()) {
            LibraryInfo info = it.next();
            sb.append(info.getLibraryName()).append('/').append(info.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }

        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        return heartBeatInfo.getLibraries().isEmpty() ? versionString : versionString + " " + buildVersionString(heartBeatInfo.getLibraries());
    }

    private static VersionProvider createFromContainer(ComponentLookup container) {
        return new LibraryVersionProvider(container.getSet(LibraryInfo.class), HeartBeatInfoSource.getInstance());
    }
}
