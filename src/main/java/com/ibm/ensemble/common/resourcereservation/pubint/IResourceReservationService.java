package com.ibm.ensemble.common.resourcereservation.pubint;

public interface IResourceReservationService {
}
