package src.com.quarch.torridon;

import java.util.EventObject;

/** an event of the torridon library: its source is the stream processor or the PPM that fired it */
public class TorridonEvent extends EventObject {

    public TorridonEvent(Object source) {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
    }
}
