/*
 * Defines fixed 128-bit UUID constants for Bluetooth Low Energy services and characteristics. They
 * are built once when the class loads, and the class holds no other state or behaviour. Each group
 * lists a service first and then the characteristics that share its prefix. Several names parse to
 * the same value, so UUID.equals treats them as one.
 */
package app.ble.serial;

import java.util.UUID;

public class BleUuids {
    /**
     * SERVICE_BASE, CHARACTERISTIC_B and CHARACTERISTIC_C differ only in their first group, which
     * ends in 5b00, 5b02 and 5b03. Most groups below repeat this service-then-characteristics
     * pattern.
     */
    public static final UUID SERVICE_BASE                   = UUID.fromString("00035b00-58e6-07dd-021a-08123a000300");
    public static final UUID CHARACTERISTIC_B               = UUID.fromString("00035b02-58e6-07dd-021a-08123a000300");
    public static final UUID CHARACTERISTIC_C               = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    /**
     * Built on the standard Bluetooth base UUID, where only the first group varies. The 2220,
     * fe84, ffe0 and FEFB entries use the same base.
     */
    public static final UUID GENERIC_ACCESS_SERVICE         = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_E               = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301"); // Same uuid as CHARACTERISTIC_F and MLDP_DATA_CHARACTERISTIC
    public static final UUID CHARACTERISTIC_F               = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    /**
     * Upper-case hex parses to the same value as lower case because UUID.fromString ignores case,
     * and toString always prints lower case.
     */
    public static final UUID SERVICE_2220                   = UUID.fromString("00002220-0000-1000-8000-00805F9B34FB");
    public static final UUID CHARACTERISTIC_2221            = UUID.fromString("00002221-0000-1000-8000-00805F9B34FB");
    public static final UUID CHARACTERISTIC_2222            = UUID.fromString("00002222-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_FE84_SERVICE            = UUID.fromString("0000fe84-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_2D30_C082              = UUID.fromString("2d30c082-f39f-4ce6-923f-3484ea480596");
    public static final UUID CHARACTERISTIC_2D30_C083       = UUID.fromString("2d30c083-f39f-4ce6-923f-3484ea480596");
    public static final UUID SERVICE_713D                   = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
    public static final UUID CHARACTERISTIC_713D_0002       = UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E");
    public static final UUID CHARACTERISTIC_713D_0003       = UUID.fromString("713D0003-503E-4C75-BA94-3148F18D941E");
    public static final UUID SERIAL_FFE0_SERVICE            = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_FFE1_CHARACTERISTIC     = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Holds the same string as CHARACTERISTIC_C, so MLDP_SERVICE equals that constant.
     */
    public static final UUID MLDP_SERVICE                   = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    public static final UUID MLDP_DATA_CHARACTERISTIC       = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    /**
     * Differs from MLDP_DATA_CHARACTERISTIC only in its last byte, ff instead of 01.
     */
    public static final UUID CHARACTERISTIC_FF              = UUID.fromString("00035b03-58e6-07dd-021a-08123a0003ff");
    public static final UUID ISSC_SERVICE_FE7D              = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID ISSC_CHARACTERISTIC_1E4D       = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID ISSC_CHARACTERISTIC_8841       = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    /**
     * The two characteristics below differ from this service only in their final digits, 03 and 04
     * in place of 01.
     */
    public static final UUID SERVICE_2456                   = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");
    public static final UUID CHARACTERISTIC_2456_D703       = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    public static final UUID CHARACTERISTIC_2456_D704       = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d704");
    public static final UUID NORDIC_UART_SERVICE            = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NORDIC_UART_RX                 = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NORDIC_UART_TX                 = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * SERVICE_569A_1101 has no characteristics here. The 2001 to 2003 characteristics follow
     * SERVICE_569A_2000 by the first-group pattern.
     */
    public static final UUID SERVICE_569A_1101              = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID SERVICE_569A_2000              = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID CHARACTERISTIC_569A_2001       = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID CHARACTERISTIC_569A_2002       = UUID.fromString("569a2002-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID CHARACTERISTIC_569A_2003       = UUID.fromString("569a2003-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID SERVICE_1D56                   = UUID.fromString("1D5688DE-866D-3AA4-EC46-A1BDDB37ECF6");

    /**
     * Both AF20 constants hold one string and compare equal. The lower-case f in the first group
     * has no effect on the parsed value.
     */
    public final static UUID SERVICE_AF20                   = UUID.fromString("AF20fBAC-2518-4998-9AF7-AF42540731B3");
    public final static UUID CHARACTERISTIC_AF20            = UUID.fromString("AF20fBAC-2518-4998-9AF7-AF42540731B3");

    /**
     * Repeats ISSC_SERVICE_FE7D and its two characteristics in upper case. Each equals its
     * lower-case partner, so code may match on either name.
     */
    public static final UUID ISSC_SERVICE_UPPER             = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID ISSC_CHARACTERISTIC_UPPER_1E4D = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static final UUID ISSC_CHARACTERISTIC_UPPER_8841 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    /**
     * Each characteristic below changes only the first group of this service value, going from
     * C0E0 to C0E1, C0E2 and C0E3.
     */
    public static final UUID SERVICE_F000_C0E0              = UUID.fromString("F000C0E0-0451-4000-B000-000000000000");
    public static final UUID CHARACTERISTIC_F000_C0E1       = UUID.fromString("F000C0E1-0451-4000-B000-000000000000");
    public static final UUID CHARACTERISTIC_F000_C0E2       = UUID.fromString("F000C0E2-0451-4000-B000-000000000000");
    public static final UUID CHARACTERISTIC_F000_C0E3       = UUID.fromString("F000C0E3-0451-4000-B000-000000000000");

    public static final UUID TELIT_SERVICE_FEFB             = UUID.fromString("0000FEFB-0000-1000-8000-00805F9B34FB");

    /**
     * These two share a trailing part unlike the standard base used above. They differ from each
     * other only in the first group.
     */
    public static final UUID SERVICE_0001                   = UUID.fromString("00000001-0000-1000-8000-008025000000");
    public static final UUID SERVICE_0002                   = UUID.fromString("00000002-0000-1000-8000-008025000000");
}
