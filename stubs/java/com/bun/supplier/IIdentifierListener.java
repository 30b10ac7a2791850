/*
 * Stand-in for the MSA OAID SDK (com.bun.supplier): receives the identifier supplier.
 */
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
