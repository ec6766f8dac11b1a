package com.milavel.himalaya.service;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Pump whose content is written by the service's method of the given name, called as
 * service.methodName(in, out) on the pump's own thread.
 */
public class ReflectingPump extends Pump {

    private final Object service;
    private final String methodName;

    public ReflectingPump(InputStream in, Object service, String methodName) {
        this.service = service;
        this.methodName = methodName;
        setInputStream(in);
        // start comes last, after the fields that run reads have been set.
        start();
    }

    public void run(InputStream in, OutputStream out) throws HotPotato {
        try {
            // The method must be public and take exactly (InputStream, OutputStream). getMethod
            // also finds inherited public methods.
            service.getClass().getMethod(methodName, InputStream.class, OutputStream.class).invoke(service, in, out);
        } catch (InvocationTargetException e) {
            // The method's own exception is passed on, not the reflection wrapper around it.
            throw new HotPotato(e.getCause());
        } catch (Exception e) {
            throw new HotPotato(e);
        }
    }
}
