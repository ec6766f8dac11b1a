/*
 * Makes a service bindable in JNDI as a Reference. The object serializes itself into bytes held
 * under the address type "service" and names HimalayaServiceFactory as the factory that rebuilds
 * it on lookup. The factory class is loaded once and cached in a static field.
 */
package com.milavel.himalaya.service.testhelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.naming.BinaryRefAddr;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

public class EmptyService implements Referenceable, Serializable
{
    public final Reference getReference() throws NamingException
    {
        // Turn the service into an array of bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            // The class has no fields, so the stream holds little more than the class descriptor.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.flush();
            oos.writeObject(this);
            oos.flush();
            oos.close();
        }
        catch (IOException e)
        {
            // Serialization IOExceptions are rethrown as NamingException, the only checked
            // exception getReference declares.
            throw new NamingException(e.toString());
        }
  
        // Create a reference to an Object of our class
        return new Reference
        (
            this.getClass().getName(),
            new BinaryRefAddr("service", baos.toByteArray()),
            (himalayaServiceFactoryClass == null ? 
                (himalayaServiceFactoryClass = classForName("com.milavel.himalaya.service.HimalayaServiceFactory")) : 
                himalayaServiceFactoryClass)
            .getName(),
            null
        );
    }
    
    /**
     * Stays null until the first getReference call loads the factory class.
     */
    static Class himalayaServiceFactoryClass;
  
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Converts the checked exception into an unchecked error, so callers need not declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
  
}
