package com.ibm.vrps.resources;

public class ReservationDemands {
}
