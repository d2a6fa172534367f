// Stand-in for the maker's product-type table (no registry serves it). Codes as the app reads
// them: 1 a single issue, 2 a restorable item, 3 to 8 subscription kinds, 0 and 9 neither. The
// names are this stand-in's own.
package common.enums.product;

public enum ProductTypes {
    NONE,
    ISSUE,
    ITEM,
    ABO_WEEK,
    ABO_MONTH,
    ABO_QUARTER,
    ABO_HALF_YEAR,
    ABO_YEAR,
    ABO_PERIOD,
    OTHER;

    /** The code of a type given as a number, an enum constant or a name; -1 if unknown. */
    public static int ordinal(Object type) {
        if (type instanceof Number) {
            return ((Number) type).intValue();
        }
        if (type instanceof Enum) {
            return ((Enum<?>) type).ordinal();
        }
        if (type instanceof String) {
            return typeOf((String) type);
        }
        return -1;
    }

    /** The code of a type name (a constant's name, any case, or the code as digits); -1 if unknown. */
    public static int typeOf(String name) {
        if (name == null) {
            return -1;
        }
        String key = name.trim();
        if (key.matches("\\d+")) {
            return Integer.parseInt(key);
        }
        for (ProductTypes type : values()) {
            if (type.name().equalsIgnoreCase(key)) {
                return type.ordinal();
            }
        }
        return -1;
    }
}
