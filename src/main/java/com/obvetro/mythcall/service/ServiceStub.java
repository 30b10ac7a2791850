/*
 * Declares an empty final class with no members and nothing to instantiate.
 */
package com.obvetro.mythcall.service;

public final class ServiceStub {
}
