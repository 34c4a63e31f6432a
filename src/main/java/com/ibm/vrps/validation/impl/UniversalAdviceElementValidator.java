package com.ibm.vrps.validation.impl;

import com.ibm.hcup.util.reflect.AncestorMatcher;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base class providing a facility to invoke designated (registered) validators
 * based on the type of the AdviceElement being processed.
 */
public abstract class UniversalAdviceElementValidator implements AdviceElementValidator
  {

  protected ConcurrentHashMap<AdviceElementType, AdviceElementValidator> _knownTypeMap =
    new ConcurrentHashMap<AdviceElementType, AdviceElementValidator>();
  protected ConcurrentHashMap<Class<? extends AdviceElement>, AdviceElementValidator> _otherTypeMap =
    new ConcurrentHashMap<Class<? extends AdviceElement>, AdviceElementValidator>();
  protected AncestorMatcher _otherAM;

  protected UniversalAdviceElementValidator()
    {
    // Runs before any subclass field initialisers, so registration must not rely on subclass
    // fields. The maps here are already initialised.
    registerKnownTypeValidators();
    registerOtherValidators();
    
    // The matcher is built from a snapshot of the keys, so classes registered after construction
    // are never matched.
    _otherAM = new AncestorMatcher(new ConcurrentLinkedQueue<Class>(_otherTypeMap.keySet()));
    }

  /**
    Subclass is to register all known-type AE processors here. Probably something like:
     {
      registerKnownTypeValidator(AdviceElementType.FOO_AE, new FooAEValidator);
      registerKnownTypeValidator(AdviceElementType.BAR_AE, new BarAEValidator);
      ...
     }
   */
  protected abstract void registerKnownTypeValidators();

  /**
    Subclass is to register all other-type AE processors here. Probably something like:
     {
      registerOtherValidator(FooAE.class, new FooAEValidator);
      registerOtherValidator(BarAE.class, new BarAEValidator);
      ...
     }
   */
  protected abstract void registerOtherValidators();
  
  protected void registerKnownTypeValidator(AdviceElementType aeType, AdviceElementValidator aev)
    {
    // Duplicate registration throws, but by then put has already replaced the earlier validator.
    if ((_knownTypeMap.put(aeType, aev) != null))
      {
      throw new RuntimeException("Overlapping validator registration for type: "+aeType);
      }
    }

  protected void registerOtherValidator(Class<? extends AdviceElement> aeClass, AdviceElementValidator aev)
    {
    if ((_otherTypeMap.put(aeClass, aev) != null))
      {
      throw new RuntimeException("Overlapping validator registration for class: "+aeClass);
      }
    }

  /**
   This method finds the registered validator based on AE or its interfaces as appropriate, and
   uses it. Other() type is matched most-fine-grained-first by exploring interfaces.
    */
  @Override
  public boolean isValid(AdviceElement ae, Environment env, Placement pl)
    {
    AdviceElementType aeType = ae.getAdviceElementType();
    AdviceElementValidator aev = null;
    // Every type the validator meets must be registered. The validator found is called directly.
    if (aeType == AdviceElementType.OTHER_AE)
      {
      aev = getOtherAEV(ae.getClass());
      }
    else
      {
      aev = _knownTypeMap.get(aeType);
      }
    return aev.isValid(ae, env, pl);
    }

  protected AdviceElementValidator getOtherAEV(Class<? extends AdviceElement> aeClass)
    {
    // Relies on the matcher returning the finest-grained match first. With no match, next() throws
    // NoSuchElementException.
    Set<Class> aeiSet = _otherAM.getMatchingInterfaces(aeClass, true);
    return _otherTypeMap.get(aeiSet.iterator().next());
    }


  }
