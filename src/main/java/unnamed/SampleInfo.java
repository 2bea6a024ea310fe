/*
 * Plain mutable record of a sample's code, offset, size and enabled and active flags, with no
 * behaviour.
 */
package unnamed;

public class SampleInfo {
    public short code;
    public int offset;
    public int size;

    public boolean enabled;
    public boolean active;
}
