/*
 * Holds thirteen public integer-array constants, ATTRS_1 to ATTRS_13, as a static table; the file
 * has no methods, so the arrays mean something only where other code reads them by index.
 */
package com.pelnovex.smartmesh;

public final class StyleableIds {
    /**
     * The final modifier fixes only which array each field points to, not its contents: the
     * elements stay writable, so code that assigns into one of these arrays changes it for every
     * reader in the process. Some values appear in more than one array (ATTRS_3 and ATTRS_9 both
     * start with 16843173), so an index lookup must use the array whose order it was written
     * against.
     */
    public static final int[] ATTRS_1 = new int[]{16842901, 16842902, 16842903, 16842904, 16842905, 16842906, 16842907};
    public static final int[] ATTRS_2 = new int[]{2130903041, 2130903042, 2130903043, 2130903044, 2130903045};
    public static final int[] ATTRS_3 = new int[]{16843173, 16843551, 2130903040};
    public static final int[] ATTRS_4 = new int[]{2130903070, 2130903083};
    public static final int[] ATTRS_5 = new int[]{16842931, 2130903071, 2130903072, 2130903073, 2130903074, 2130903075, 2130903076};
    public static final int[] ATTRS_6 = new int[]{2130903051, 2130903052, 2130903053, 2130903054, 2130903055, 2130903056};
    public static final int[] ATTRS_7 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903050, 2130903057, 2130903058, 2130903059, 2130903099};
    public static final int[] ATTRS_8 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_9 = new int[]{16843173, 16844052};
    public static final int[] ATTRS_10 = new int[]{2130903069, 2130903077, 2130903080, 2130903081, 2130903082, 2130903084, 2130903090, 2130903091, 2130903092, 2130903095};
    public static final int[] ATTRS_11 = new int[]{2130903078, 2130903079, 2130903085, 2130903086, 2130903087, 2130903088, 2130903089, 2130903093, 2130903094, 2130903096, 2130903097, 2130903098};
    public static final int[] ATTRS_12 = new int[]{2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068};
    public static final int[] ATTRS_13 = new int[]{2130903046, 2130903047, 2130903048};
}
