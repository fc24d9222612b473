/*
 * Mutable holder for one reference that can be shared and replaced later; the no-argument
 * constructor leaves it null.
 */
package com.telberia.device.utils;

public class ReferenceWrapper<T> {

    private T ref;

    public ReferenceWrapper(T referenceValue) {
        ref = referenceValue;
    }

    public ReferenceWrapper(){

    }

    public T get() {
        return ref;
    }

    public void set(T t){
        ref = t;
    }
}
