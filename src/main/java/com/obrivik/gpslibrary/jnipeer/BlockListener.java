/*
 * Wraps a native block handle for Java: the constructor keeps the copy that copyBlock returns, and
 * finalize passes that copy to releaseBlock, so each instance owns one copy until it is collected.
 */
package com.obrivik.gpslibrary.jnipeer;

import com.obrivik.gpslibrary.utility.Tracing;

import java.util.Locale;

public class BlockListener {

    private long onCallBlock;

    public BlockListener (long _onCallBlock) {
        if(Tracing.isClassEnabled(24))
            Tracing.TRACE(24, 0, String.format(Locale.ENGLISH, "call to " + this.getClass().getSimpleName() + " (onCallBlock: 0x%x)", _onCallBlock));

        // Only the copy is stored; the incoming handle is neither kept nor released by this class.
        this.onCallBlock = BlockListener.copyBlock(_onCallBlock);

        if(Tracing.isClassEnabled(24))
            Tracing.TRACE(24, 0, String.format(Locale.ENGLISH, "onCallBlock copied: 0x%x", this.onCallBlock));

        if(Tracing.isClassEnabled(24))
            Tracing.TRACE(24, 1, this.getClass().getSimpleName() + " () returns");
    }

    private static native long copyBlock (long peer);
    private static native void releaseBlock (long peer);

    @Override
    protected void finalize() throws Throwable {
        BlockListener.releaseBlock(this.onCallBlock);
        super.finalize();
    }
}
