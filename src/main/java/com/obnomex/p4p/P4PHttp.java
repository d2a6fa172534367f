package com.obnomex.p4p;

/**
 * Per-app HTTP settings object that App creates through initP4PHttp(), so a subclass can supply
 * its own. The requests themselves go through com.obnomex.util.Http.
 */
public class P4PHttp {
}
