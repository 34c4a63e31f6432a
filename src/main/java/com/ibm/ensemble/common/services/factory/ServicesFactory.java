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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where the program finds its services. The advice element factory and the resource reservation
 * service are the program's own, one of each per process, made on first use. The data model
 * service, the advisors, the handlers and the operation filters are the host's: the host
 * registers them here before it calls the program. Nothing registered gives empty collections;
 * the getters hand out unmodifiable copies of what was registered last.
 */
public class ServicesFactory {

	private static IAdviceElementFactoryService _adviceElementFactory;
	private static IResourceReservationService _resourceReservationService;

	private static volatile IDataModelService _dataModelService;
	private static volatile Set<RegisteredAdvisor> _advisors = Collections.emptySet();
	private static volatile List<RegisteredHandler> _preOrderHandlers = Collections.emptyList();
	private static volatile List<RegisteredHandler> _postOrderHandlers = Collections.emptyList();
	private static volatile List<RegisteredOperationFilter> _operationFilters = Collections.emptyList();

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

	/**
	 * @param handlers the handlers in the order they run before the steps of a plan; null
	 *            registers none
	 */
	public static void setPreOrderRegisteredHandlers(List<RegisteredHandler> handlers) {
		_preOrderHandlers = copy(handlers);
	}

	public static List<RegisteredHandler> getPostOrderRegisteredHandlers() {
		return _postOrderHandlers;
	}

	/**
	 * @param handlers the handlers in the order they run after the steps of a plan; null
	 *            registers none
	 */
	public static void setPostOrderRegisteredHandlers(List<RegisteredHandler> handlers) {
		_postOrderHandlers = copy(handlers);
	}

	public static List<RegisteredOperationFilter> getOrderedRegisteredOperationFilters() {
		return _operationFilters;
	}

	/**
	 * @param filters the operation filters in the order they apply; null registers none
	 */
	public static void setOrderedRegisteredOperationFilters(List<RegisteredOperationFilter> filters) {
		_operationFilters = copy(filters);
	}

	private static <T> List<T> copy(List<T> list) {
		return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(list));
	}
}
