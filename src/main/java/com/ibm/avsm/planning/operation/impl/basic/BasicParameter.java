package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.vrps.iface.Environment;

/**
 * Basic implementation of a named operation parameter. Two parameters are equal when their names
 * and values are equal.
 */
public class BasicParameter implements Parameter
{
    private final String _name;
    private final Object _value;

    public BasicParameter(String name, Object value)
    {
        _name = name;
        _value = value;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    @Override
    public boolean equals(Object that)
    {
        if (this == that) return true;
        if (!(that instanceof Parameter)) return false;
        Parameter other = (Parameter) that;
        return equal(_name, other.getName()) && equal(_value, other.getValue());
    }

    @Override
    public int hashCode()
    {
        return 31 * (_name == null ? 0 : _name.hashCode()) + (_value == null ? 0 : _value.hashCode());
    }

    /**
     * An environment is shown by its name only, not with its whole content.
     */
    @Override
    public String toString()
    {
        Object shown = (_value instanceof Environment) ? ((Environment) _value).getEnvironmentName() : _value;
        return _name + "=" + shown;
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
