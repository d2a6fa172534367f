package com.obnomex.p4p.model;

/**
 * Country data of an app state. The state only holds the type; nothing builds one.
 */
public class CountryInfo {
}
