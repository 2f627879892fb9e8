package valnonix.apps.vd.adblock.engine.serialization;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes itself to the compiled filter cache; the reader is a static read(DataInputStream) on each
 * class, reading back in the same order.
 */
public interface Persistable {
    /**
     * Writes only this object's fields; the presence flag for null is written by Serializer.
     */
    void write(DataOutputStream out) throws IOException;
}
