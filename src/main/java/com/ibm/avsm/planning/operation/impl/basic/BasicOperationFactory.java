/*
 * Creates operation instances by reflection. The operation interface is looked up in the map given
 * at construction to find its implementation class, and that class's constructor is called with
 * the caller's arguments. If exactly one argument is missing, an empty Parameter array is added
 * for the trailing varargs slot. Relocate operations get one more check: a zero vCPU allocation is
 * refused when the VE is started or stopped.
 */
package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationFactory;
import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public class BasicOperationFactory implements OperationFactory {
    private OperationImplMap _oim;

    static Logger sLOGGER = Logger.getLogger( "vsilogger" );
    
    
    public BasicOperationFactory(OperationImplMap oim) {
        _oim=oim;
    }

    /** Uses reflection to create an operation instance. Assumes at least one constructor for the
     * implementation class and creates an operation instance from the first constructor found. 
     * 
     * TODO second and any additional constructors are currently ignored and cannot be used.
     */
    @Override
    public <I extends Operation, T extends I> T createOperation(Class<I> opClass, Object... params) throws UnsupportedOperationException {

       // A null result means no implementation class is registered for this interface. It is
       // reported as UnsupportedOperationException.
       Class<T> tClass = _oim.getOpImplClass(opClass);
        
        if(tClass==null) {
            throw(new UnsupportedOperationException("Unsupported Operation: "+opClass));
        } 
        // getConstructors() returns only public constructors, and its order is not specified. An
        // implementation class with several public constructors therefore gives no fixed choice,
        // and a class with none fails here with an index error.
        Constructor c=tClass.getConstructors()[0]; // always use the first constructor
        
        Class[] paramTypes=c.getParameterTypes();
        T tOpInstance;
        
        // Constructor.newInstance does not pack varargs, so the Parameter... slot must be passed
        // as an array. For example, BasicPlaceVEOperation's public constructor has 5 parameter
        // types while the selector passes 4 arguments. 5 > 4 but not > 5, so new Parameter[0]
        // becomes the fifth argument. With only 3 arguments the exception below is thrown.
        if(paramTypes.length>params.length) {
            if(paramTypes.length>params.length+1) {
                throw(new RuntimeException("Constructor for class: "+tClass.getSimpleName()+" expects "+
                        paramTypes.length+" but receives only "+params.length+" parameters"));
            }
            Object[] newParams=new Object[params.length+1];
            System.arraycopy(params, 0, newParams, 0, params.length);
            newParams[params.length]=new Parameter[0];
            params=newParams;
        }

        // Any reflection failure is rethrown unchecked, including an exception thrown by the
        // constructor itself or an argument type mismatch.
        try {
            tOpInstance=(T) c.newInstance(params);
        } catch (IllegalArgumentException e) {
            throw(new RuntimeException(e));
        } catch (InstantiationException e) {
            throw(new RuntimeException("Implementation class: "+tClass+"is abstract"));
        } catch (IllegalAccessException e) {
            throw(new RuntimeException(e));
        } catch (InvocationTargetException e) {
            throw(new RuntimeException(e));
        }
        
        // The allocation comes from the ALLOC_PARAM parameter. The VE is read from the operation's
        // own environment and cast to VSInfo to get its operational state.
        if(tOpInstance instanceof RelocateVEOperation) {
          ResourceValues alloc= (ResourceValues) tOpInstance.getParam(ParamNames.ALLOC_PARAM).getValue();
          
          VirtualEntity affectedVE=((RelocateVEOperation) tOpInstance).getEnvironment().getVirtualConfiguration().getVE(((RelocateVEOperation) tOpInstance).getVEID());
          
          VSInfo vsInfo=(VSInfo)affectedVE;
          
          IPlacementService.VsOperationalState vsOperationalState=vsInfo.getVsState();
          
          // A zero vCPU is an error only in the started or stopped states. In any other state it
          // is just logged as a warning and the operation is still returned.
          if(alloc.getValue(ResourceType.VCPU).longValue()==0L) {
            if(vsOperationalState.equals(IPlacementService.VsOperationalState.VSC_STATE_STARTED)||vsOperationalState.equals(IPlacementService.VsOperationalState.VSC_STATE_STOPPED)) {
              throw(new PivotSoftwareErrorException(" vCPU is 0 for op "+tOpInstance));
            } else {
              sLOGGER.warning(" vCPU is 0 for op "+tOpInstance+" but machine is in "+vsOperationalState);
            }
          }
        }
        
        return(tOpInstance);
    }

}
