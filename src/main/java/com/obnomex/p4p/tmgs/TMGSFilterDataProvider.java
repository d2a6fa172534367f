package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Publication;

import java.util.Date;
import java.util.List;

/**
 * Where a TMGSFilterController takes the choices it offers from.
 */
public interface TMGSFilterDataProvider {

    /** The earliest date that can be chosen. */
    Date getMinDate();

    /** The pdf groups that can be chosen. */
    List<Publication> getRegionGroups();

    /** The latest date that can be chosen. */
    Date getMaxDate();

    /** The longest range that can be chosen, in days (e.g. "90"); null or empty: no limit. */
    String getDateRangeLimitParam();
}
