/*
 * Stand-in for the MSA OAID SDK (com.bun.supplier): the device identifiers it supplies.
 */
package com.bun.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
