/*
 * Native-backed table whose only Java operation is checkpoint; subclasses hand their peer and
 * ownership flag straight through.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;

public class Table extends CClass {

    protected Table(long peer, boolean ownPeer) {
        super(peer, ownPeer);
    }

    public native int checkpoint();
}
