// Stand-in for the maker's usage-tracking SDK (no registry serves it): what the app hands the
// tracker about itself.
package lib.core.lifetracking;

import java.util.Map;

public interface LifeTrackingParams {
    String getUDID();

    void setupP4PLifeTrackingCustomParams(Map<String, Object> params);
}
