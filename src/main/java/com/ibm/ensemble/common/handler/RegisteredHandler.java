package com.ibm.ensemble.common.handler;

public class RegisteredHandler {
}
