package com.ibm.ensemble.common.services.factory;

import com.ibm.avsm.resourcereservation.impl.ResourceReservationManager;
import com.ibm.ensemble.aefs.AdviceElementFactoryServiceImpl;
import com.ibm.ensemble.common.aefs.pubint.IAdviceElementFactoryService;
import com.ibm.ensemble.common.datamodel.pubint.IDataModelService;
import com.ibm.ensemble.common.handler.RegisteredHandler;
import com.ibm.ensemble.common.resourcereservation.pubint.IResourceReservationService;
import com.ibm.ensemble.common.services.exception.ServiceNotAvailableException;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.RegisteredOperationFilter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where the program finds its services. The advice element factory and the resource reservation
 * service are the program's own, one of each per process, made on first use. The data model
 * service and the advisors are the host's: the host registers them here before it calls the
 * program. No handler or operation filter is registered: their getters give empty lists.
 */
public class ServicesFactory {

	private static IAdviceElementFactoryService _adviceElementFactory;
	private static IResourceReservationService _resourceReservationService;

	private static volatile IDataModelService _dataModelService;
	private static volatile Set<RegisteredAdvisor> _advisors = Collections.emptySet();
	private static final List<RegisteredHandler> _preOrderHandlers = Collections.emptyList();
	private static final List<RegisteredHandler> _postOrderHandlers = Collections.emptyList();
	private static final List<RegisteredOperationFilter> _operationFilters = Collections.emptyList();

	private ServicesFactory() {
	}

	/**
	 * @throws ServiceNotAvailableException when the host has registered no data model service
	 */
	public static IDataModelService getDataModelService() {
		IDataModelService service = _dataModelService;
		if (service == null) {
			throw new ServiceNotAvailableException("No data model service is registered");
		}
		return service;
	}

	/**
	 * @param service the host's data model service; null unregisters it
	 */
	public static void setDataModelService(IDataModelService service) {
		_dataModelService = service;
	}

	public static synchronized IAdviceElementFactoryService getAdviceElementFactory() {
		if (_adviceElementFactory == null) {
			_adviceElementFactory = new AdviceElementFactoryServiceImpl();
		}
		return _adviceElementFactory;
	}

	public static synchronized IResourceReservationService getResourceReservationService() {
		if (_resourceReservationService == null) {
			_resourceReservationService = new ResourceReservationManager();
		}
		return _resourceReservationService;
	}

	public static Set<RegisteredAdvisor> getAllRegisteredAdvisors() {
		return _advisors;
	}

	/**
	 * @param advisors the advisors the advice is gathered from; null registers none
	 */
	public static void setRegisteredAdvisors(Set<RegisteredAdvisor> advisors) {
		_advisors = advisors == null ? Collections.<RegisteredAdvisor>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<RegisteredAdvisor>(advisors));
	}

	public static List<RegisteredHandler> getPreOrderRegisteredHandlers() {
		return _preOrderHandlers;
	}

	public static List<RegisteredHandler> getPostOrderRegisteredHandlers() {
		return _postOrderHandlers;
	}

	public static List<RegisteredOperationFilter> getOrderedRegisteredOperationFilters() {
		return _operationFilters;
	}
}
