package com.kontakt.sdk.android.common.model;

/**
 * Codes 2 and above 10 map to no constant; several constants share -1, so fromCode never returns
 * them.
 */
public enum Model
{
    SMART_BEACON (1),
    SMART_BEACON_3 (9),
    USB_BEACON (3),
    CARD_BEACON (4),
    GATEWAY (5),
    BEACON_PRO (6),
    PROBE (7),
    TAG_BEACON (8),
    HEAVY_DUTY_BEACON (10),
    SENSOR_BEACON (-1),
    CLOUD_BEACON (-1),
    EXTERNAL (-1),
    UNKNOWN (-1);

    private int code;

    Model (int code)
    {
        this.code = code;
    }

    public int getCode ()
    {
        return code;
    }

    /**
     * Case-insensitive match on the constant name; null or an unmatched name falls back to
     * SMART_BEACON, not UNKNOWN.
     */
    public static Model fromString (String modelName)
    {
        if (modelName != null)
        {
            for (Model m : Model.values())
            {
                if (modelName.equalsIgnoreCase (m.name()))
                    return m;
            }
        }
        return Model.SMART_BEACON;
    }

    /**
     * Get related model based on model code.
     *
     * @param modelCode Model code
     * @return Model enum instance having related code or Model.UNKNOWN if not found any
     */
    public static Model fromCode (int modelCode)
    {
        // Zero and negatives short-circuit to UNKNOWN, which keeps the -1 placeholder codes from
        // matching.
        if (modelCode <= 0)
            return UNKNOWN;

        for (Model m : Model.values())
        {
            if (m.getCode() == modelCode)
                return m;
        }
        return Model.UNKNOWN;
    }

}
