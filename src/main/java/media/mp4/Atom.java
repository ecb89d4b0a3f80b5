/*
 * Models MP4 atoms for parsing. The base type holds a four-byte type code, LeafAtom holds the raw
 * payload and ContainerAtom holds its child atoms plus an end position. Static helpers split a
 * full-atom header word into a version byte and 24 bits of flags, and render a type code as four
 * characters.
 */
package media.mp4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.ParsableByteArray;

/* package */ abstract class Atom {

  public final int type;

  public Atom(int type) {
    this.type = type;
  }

  /**
   * Takes the top byte; for example, 0x01000003 gives version 1, and getFlags gives 3.
   */
  public static int getVersion(int fullAtom) {
    return (fullAtom >> 24) & 0xFF;
  }

  public static int getFlags(int fullAtom) {
    return fullAtom & 0xFFFFFF;
  }

  @Override
  public String toString() {
    return typeToString(type);
  }

  /**
   * Turns each byte into a char, high byte first; for example, 0x41424344 becomes "ABCD".
   */
  public static String typeToString(int type) {
    return ""
        + ((char) ((type >> 24) & 0xFF))
        + ((char) ((type >> 16) & 0xFF))
        + ((char) ((type >> 8) & 0xFF))
        + ((char) (type & 0xFF));
  }

  /** A leaf atom whose data consists solely of a byte array. */
  static final class LeafAtom extends Atom {

    public final ParsableByteArray data;

    public LeafAtom(int type, ParsableByteArray data) {
      super(type);
      this.data = data;
    }
  }

  /** A container atom whose data consists of a list of child atoms. */
  static final class ContainerAtom extends Atom {

    /**
     * Stored exactly as passed in; this class does not use it itself.
     */
    public final long endPosition;
    public final List<LeafAtom> leafChildren;
    public final List<ContainerAtom> containerChildren;

    public ContainerAtom(int type, long endPosition) {
      super(type);
      this.endPosition = endPosition;
      leafChildren = new ArrayList<>();
      containerChildren = new ArrayList<>();
    }

    public void addLeafAtom(LeafAtom atom) {
      leafChildren.add(atom);
    }

    public void addContainerAtom(ContainerAtom atom) {
      containerChildren.add(atom);
    }

    /**
     * Returns the first match in insertion order, or null when no child has the type.
     */
    public LeafAtom getLeafAtomOfType(int type) {
      int childrenSize = leafChildren.size();
      for (int i = 0; i < childrenSize; i++) {
        LeafAtom atom = leafChildren.get(i);
        if (atom.type == type) {
          return atom;
        }
      }
      return null;
    }

    public ContainerAtom getContainerAtomOfType(int type) {
      int childrenSize = containerChildren.size();
      for (int i = 0; i < childrenSize; i++) {
        ContainerAtom atom = containerChildren.get(i);
        if (atom.type == type) {
          return atom;
        }
      }
      return null;
    }

    /**
     * Recursive: each child container's own toString lists its children in turn.
     */
    @Override
    public String toString() {
      return typeToString(type)
          + " leaves: "
          + Arrays.toString(leafChildren.toArray())
          + " containers: "
          + Arrays.toString(containerChildren.toArray());
    }
  }
}
