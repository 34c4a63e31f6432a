package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Operation;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps operation interfaces to their implementation classes. Subclasses register
 * their mappings in {@link #AddOpImplMappings()}, which runs during construction.
 */
public abstract class GenericOperationImplMap implements OperationImplMap
{
    protected Map<Class, Class> _opImplMap = new HashMap<Class, Class>();
        
    /**
     * Runs before subclass field initializers, so AddOpImplMappings must not read subclass fields.
     */
    protected GenericOperationImplMap() { AddOpImplMappings(); }

    protected abstract void AddOpImplMappings();
    
    protected <I extends Operation, T extends I> void addMapping(Class<I> iClass, Class<T> tClass)
    {
         // A repeated interface replaces its earlier mapping.
         _opImplMap.put(iClass, tClass);
    }

    @Override
    public <I extends Operation, T extends I> Class<T> getOpImplClass(Class<I> opIntClass)
    {
        // Returns null for unregistered interfaces.
        return (Class<T>)_opImplMap.get(opIntClass);
    }
    
}
