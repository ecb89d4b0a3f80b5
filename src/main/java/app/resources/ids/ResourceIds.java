package app.resources.ids;

/**
 * Holds only static constants and arrays. Nothing here is computed at run time beyond building the
 * arrays, so the values are the whole contract. Callers depend on the exact numbers and on the
 * positions inside each array.
 */
public final class ResourceIds {

    /**
     * Each int here is a compile-time constant, so javac copies its value into every class that
     * reads it. After changing a value, recompile every user, or they keep the old number. Reading
     * one of these ints also does not trigger initialization of this class.
     */
    public static final int ID_A0 = 12;
    /**
     * Values are not unique across names: 35 is held by ID_A1, ID_J5 and ID_P7. Two names with the
     * same value cannot both be case labels in one switch, and they collide as keys in one map.
     */
    public static final int ID_A1 = 35;
    public static final int ID_A5 = 24;
    public static final int ID_A6 = 4;
    public static final int ID_A7 = 20;

    public static final int ID_B0 = 13;
    public static final int ID_B1 = 36;
    /**
     * ID_B3 and ID_B8 are both 0, as are ID_G, ID_J1, ID_L4 and many others. A value of 0
     * therefore says nothing about which name produced it.
     */
    public static final int ID_B3 = 0;
    public static final int ID_B5 = 25;
    public static final int ID_B6 = 5;
    public static final int ID_B7 = 21;
    public static final int ID_B8 = 0;

    public static final int ID_C0 = 14;
    public static final int ID_C1 = 37;
    public static final int ID_C3 = 1;
    public static final int ID_C5 = 26;
    public static final int ID_C6 = 6;
    public static final int ID_C7 = 22;
    public static final int ID_C8 = 1;

    public static final int ID_D0 = 15;
    /**
     * The suffix-1 run goes 35, 36, 37 and then 39, so 38 is skipped. Code must not assume each
     * run is gap-free, or derive one name from another by adding 1.
     */
    public static final int ID_D1 = 39;
    public static final int ID_D3 = 2;
    public static final int ID_D5 = 27;
    public static final int ID_D6 = 7;
    public static final int ID_D7 = 23;
    public static final int ID_D8 = 2;

    public static final int ID_E0 = 16;
    public static final int ID_E1 = 40;
    public static final int ID_E3 = 3;
    public static final int ID_E5 = 28;
    public static final int ID_E6 = 8;
    public static final int ID_E7 = 24;

    public static final int ID_F0 = 17;
    public static final int ID_F1 = 41;
    public static final int ID_F3 = 4;
    public static final int ID_F4 = 0;
    /**
     * The suffix-5 run jumps from 28 for ID_E5 to 31 here, leaving 29 and 30 out of this letter
     * sequence.
     */
    public static final int ID_F5 = 31;
    public static final int ID_F6 = 9;
    public static final int ID_F7 = 25;

    public static final int ID_G = 0;
    public static final int ID_G0 = 18;
    public static final int ID_G3 = 5;
    public static final int ID_G4 = 1;
    public static final int ID_G5 = 32;
    public static final int ID_G7 = 26;

    public static final int ID_H = 1;
    public static final int ID_H0 = 19;
    public static final int ID_H3 = 6;
    public static final int ID_H4 = 2;
    public static final int ID_H5 = 33;
    public static final int ID_H7 = 27;

    public static final int ID_I = 2;
    public static final int ID_I0 = 20;
    public static final int ID_I3 = 7;
    public static final int ID_I4 = 3;
    public static final int ID_I5 = 34;
    public static final int ID_I7 = 28;

    public static final int ID_J = 3;
    public static final int ID_J0 = 21;
    public static final int ID_J1 = 0;
    public static final int ID_J2 = 0;
    public static final int ID_J3 = 8;
    public static final int ID_J4 = 4;
    public static final int ID_J5 = 35;
    public static final int ID_J7 = 29;

    public static final int ID_K = 4;
    /**
     * ID_K0 is 23 while ID_J0 is 21, so 22 has no upper-case suffix-0 name. Lower-case ID_c0 holds
     * 22 instead.
     */
    public static final int ID_K0 = 23;
    public static final int ID_K1 = 1;
    public static final int ID_K2 = 1;
    public static final int ID_K3 = 9;
    public static final int ID_K7 = 30;

    public static final int ID_L = 5;
    public static final int ID_L2 = 2;
    public static final int ID_L4 = 0;
    public static final int ID_L7 = 31;

    public static final int ID_M = 6;
    public static final int ID_M1 = 0;
    public static final int ID_M2 = 3;
    public static final int ID_M4 = 1;
    public static final int ID_M7 = 32;

    public static final int ID_N = 7;
    public static final int ID_N1 = 1;
    public static final int ID_N2 = 4;
    public static final int ID_N3 = 0;
    public static final int ID_N4 = 2;
    public static final int ID_N7 = 33;

    public static final int ID_O = 8;
    public static final int ID_O1 = 2;
    public static final int ID_O2 = 5;
    public static final int ID_O3 = 1;
    public static final int ID_O4 = 3;
    public static final int ID_O7 = 34;

    public static final int ID_P = 9;
    public static final int ID_P0 = 0;
    public static final int ID_P2 = 6;
    public static final int ID_P3 = 2;
    public static final int ID_P4 = 4;
    public static final int ID_P7 = 35;

    public static final int ID_Q = 10;
    public static final int ID_Q3 = 3;
    public static final int ID_Q4 = 5;
    public static final int ID_Q5 = 0;
    public static final int ID_Q6 = 0;
    public static final int ID_Q7 = 36;

    public static final int ID_R = 11;
    public static final int ID_R2 = 0;
    public static final int ID_R3 = 4;
    public static final int ID_R4 = 6;
    public static final int ID_R6 = 1;
    public static final int ID_R7 = 37;

    public static final int ID_S = 12;
    public static final int ID_S0 = 0;
    public static final int ID_S2 = 1;
    public static final int ID_S3 = 6;
    public static final int ID_S4 = 7;
    public static final int ID_S6 = 2;
    public static final int ID_S7 = 38;

    public static final int ID_T = 13;
    public static final int ID_T0 = 1;
    public static final int ID_T2 = 2;
    public static final int ID_T3 = 7;
    public static final int ID_T4 = 8;
    public static final int ID_T6 = 3;
    public static final int ID_T7 = 39;

    public static final int ID_U = 14;
    public static final int ID_U0 = 3;
    public static final int ID_U2 = 3;
    public static final int ID_U3 = 8;
    public static final int ID_U4 = 9;
    public static final int ID_U5 = 0;
    public static final int ID_U6 = 4;
    public static final int ID_U7 = 40;

    public static final int ID_V = 15;
    public static final int ID_V0 = 4;
    public static final int ID_V2 = 4;
    public static final int ID_V3 = 9;
    public static final int ID_V4 = 10;
    public static final int ID_V6 = 5;
    public static final int ID_V7 = 41;

    public static final int ID_W = 16;
    public static final int ID_W0 = 5;
    public static final int ID_W2 = 5;
    public static final int ID_W3 = 10;
    public static final int ID_W4 = 11;
    public static final int ID_W5 = 0;
    public static final int ID_W6 = 6;
    public static final int ID_W7 = 42;

    public static final int ID_X = 17;
    public static final int ID_X0 = 6;
    public static final int ID_X2 = 6;
    public static final int ID_X4 = 12;
    public static final int ID_X6 = 7;
    public static final int ID_X7 = 43;

    public static final int ID_Y = 18;
    public static final int ID_Y0 = 7;
    public static final int ID_Y2 = 7;
    public static final int ID_Y4 = 13;
    public static final int ID_Y5 = 0;
    public static final int ID_Y6 = 8;
    public static final int ID_Y7 = 44;

    public static final int ID_Z = 19;
    public static final int ID_Z0 = 8;
    public static final int ID_Z2 = 8;
    public static final int ID_Z4 = 14;
    public static final int ID_Z6 = 9;
    public static final int ID_Z7 = 45;

    /**
     * The lower-case names reuse numbers already held by upper-case ones. ID_a0 is 20, the same as
     * ID_I0 and ID_A7. Letter case alone does not keep the values apart.
     */
    public static final int ID_a0 = 20;
    public static final int ID_a1 = 9;
    public static final int ID_a3 = 9;
    public static final int ID_a4 = 0;
    public static final int ID_a5 = 15;
    public static final int ID_a7 = 10;
    public static final int ID_a8 = 46;

    public static final int ID_b0 = 21;
    public static final int ID_b1 = 10;
    public static final int ID_b3 = 10;
    public static final int ID_b4 = 1;
    public static final int ID_b7 = 12;
    public static final int ID_b8 = 47;

    public static final int ID_c0 = 22;
    public static final int ID_c1 = 11;
    public static final int ID_c3 = 11;
    public static final int ID_c6 = 0;
    public static final int ID_c7 = 14;
    public static final int ID_c8 = 48;

    public static final int ID_d0 = 23;
    public static final int ID_d1 = 12;
    public static final int ID_d3 = 12;
    public static final int ID_d4 = 0;
    public static final int ID_d5 = 1;
    public static final int ID_d6 = 1;
    public static final int ID_d8 = 49;

    public static final int ID_e0 = 24;
    public static final int ID_e1 = 13;
    public static final int ID_e2 = 0;
    public static final int ID_e3 = 13;
    public static final int ID_e4 = 1;
    public static final int ID_e5 = 2;
    public static final int ID_e6 = 2;
    public static final int ID_e7 = 0;
    public static final int ID_e8 = 50;

    public static final int ID_f0 = 25;
    public static final int ID_f1 = 14;
    public static final int ID_f2 = 1;
    public static final int ID_f3 = 14;
    public static final int ID_f5 = 3;
    public static final int ID_f6 = 3;
    public static final int ID_f8 = 51;

    public static final int ID_g0 = 26;
    public static final int ID_g1 = 15;
    public static final int ID_g3 = 15;
    public static final int ID_g5 = 4;
    public static final int ID_g6 = 4;
    public static final int ID_g7 = 0;
    public static final int ID_g8 = 52;

    public static final int ID_h1 = 16;
    public static final int ID_h3 = 16;
    public static final int ID_h4 = 0;
    public static final int ID_h5 = 5;
    public static final int ID_h6 = 5;
    public static final int ID_h7 = 1;
    public static final int ID_h8 = 53;

    public static final int ID_i1 = 17;
    public static final int ID_i2 = 0;
    /**
     * ID_i3 is 19 directly after ID_h3 at 16, so the suffix-3 run skips 17 and 18.
     */
    public static final int ID_i3 = 19;
    public static final int ID_i4 = 1;
    public static final int ID_i5 = 6;
    public static final int ID_i6 = 6;
    public static final int ID_i7 = 2;
    public static final int ID_i8 = 54;

    public static final int ID_j1 = 18;
    public static final int ID_j3 = 20;
    public static final int ID_j4 = 2;
    public static final int ID_j5 = 7;
    public static final int ID_j6 = 7;
    public static final int ID_j7 = 3;
    public static final int ID_j8 = 55;

    public static final int ID_k0 = 0;
    public static final int ID_k1 = 19;
    public static final int ID_k3 = 21;
    public static final int ID_k5 = 8;
    public static final int ID_k6 = 8;
    public static final int ID_k7 = 4;
    public static final int ID_k8 = 56;

    public static final int ID_l = 0;
    public static final int ID_l0 = 1;
    public static final int ID_l1 = 20;
    public static final int ID_l4 = 0;
    public static final int ID_l5 = 9;
    public static final int ID_l6 = 9;
    public static final int ID_l7 = 5;
    public static final int ID_l8 = 57;

    public static final int ID_m = 1;
    public static final int ID_m0 = 2;
    public static final int ID_m1 = 21;
    public static final int ID_m3 = 0;
    public static final int ID_m4 = 1;
    public static final int ID_m5 = 10;
    public static final int ID_m7 = 6;
    public static final int ID_m8 = 58;

    public static final int ID_n = 2;
    public static final int ID_n1 = 22;
    public static final int ID_n2 = 0;
    public static final int ID_n3 = 1;
    public static final int ID_n4 = 2;
    public static final int ID_n5 = 11;
    public static final int ID_n7 = 7;
    public static final int ID_n8 = 59;

    public static final int ID_o = 3;
    public static final int ID_o0 = 0;
    public static final int ID_o1 = 23;
    public static final int ID_o2 = 1;
    public static final int ID_o3 = 2;
    public static final int ID_o5 = 12;
    public static final int ID_o6 = 2;
    public static final int ID_o7 = 8;
    public static final int ID_o8 = 60;

    public static final int ID_p = 4;
    public static final int ID_p0 = 1;
    public static final int ID_p1 = 24;
    public static final int ID_p2 = 2;
    public static final int ID_p3 = 3;
    public static final int ID_p5 = 13;
    public static final int ID_p6 = 3;
    public static final int ID_p7 = 9;
    public static final int ID_p8 = 61;

    public static final int ID_q = 5;
    public static final int ID_q0 = 2;
    public static final int ID_q1 = 25;
    public static final int ID_q4 = 0;
    public static final int ID_q5 = 14;
    public static final int ID_q6 = 4;
    public static final int ID_q7 = 10;
    /**
     * ID_q8 is 64 while ID_p8 is 61. The suffix-8 run has no names for 62 and 63, then continues
     * 65, 66 and so on.
     */
    public static final int ID_q8 = 64;

    public static final int ID_r = 6;
    public static final int ID_r0 = 3;
    public static final int ID_r1 = 26;
    public static final int ID_r3 = 1;
    public static final int ID_r4 = 1;
    public static final int ID_r5 = 15;
    public static final int ID_r6 = 5;
    public static final int ID_r7 = 11;
    public static final int ID_r8 = 65;

    public static final int ID_s = 7;
    public static final int ID_s0 = 4;
    public static final int ID_s1 = 27;
    public static final int ID_s3 = 2;
    public static final int ID_s4 = 2;
    public static final int ID_s5 = 16;
    public static final int ID_s6 = 6;
    public static final int ID_s7 = 12;
    public static final int ID_s8 = 66;

    public static final int ID_t = 8;
    public static final int ID_t0 = 5;
    public static final int ID_t1 = 28;
    public static final int ID_t3 = 3;
    public static final int ID_t4 = 3;
    public static final int ID_t5 = 17;
    public static final int ID_t7 = 13;
    public static final int ID_t8 = 67;

    public static final int ID_u0 = 6;
    public static final int ID_u1 = 29;
    public static final int ID_u3 = 4;
    public static final int ID_u4 = 4;
    public static final int ID_u5 = 18;
    public static final int ID_u7 = 14;
    public static final int ID_u8 = 68;

    public static final int ID_v0 = 7;
    public static final int ID_v1 = 30;
    public static final int ID_v3 = 5;
    public static final int ID_v5 = 19;
    public static final int ID_v7 = 15;
    public static final int ID_v8 = 69;

    public static final int ID_w = 0;
    public static final int ID_w0 = 8;
    public static final int ID_w1 = 31;
    /**
     * ID_w3 is 7 after ID_v3 at 5, so 6 is not used in the suffix-3 run here.
     */
    public static final int ID_w3 = 7;
    public static final int ID_w5 = 20;
    public static final int ID_w6 = 0;
    public static final int ID_w7 = 16;
    public static final int ID_w8 = 70;

    public static final int ID_x = 1;
    public static final int ID_x0 = 9;
    public static final int ID_x1 = 32;
    public static final int ID_x3 = 8;
    public static final int ID_x5 = 21;
    public static final int ID_x6 = 1;
    public static final int ID_x7 = 17;
    public static final int ID_x8 = 71;

    public static final int ID_y = 2;
    public static final int ID_y0 = 10;
    public static final int ID_y1 = 33;
    public static final int ID_y3 = 9;
    public static final int ID_y5 = 22;
    public static final int ID_y6 = 2;
    public static final int ID_y7 = 18;
    public static final int ID_y8 = 72;

    public static final int ID_z0 = 11;
    public static final int ID_z1 = 34;
    public static final int ID_z3 = 10;
    public static final int ID_z5 = 23;
    public static final int ID_z6 = 3;
    public static final int ID_z7 = 19;
    public static final int ID_z8 = 73;

    /* Attr ids for styleable */
    public static final int[] ATTRS_a = new int[] { 2130968700, 2130968707, 2130968708, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130969020, 2130969051, 2130969052, 2130969091, 2130969236, 2130969244, 2130969250, 2130969251, 2130969255, 2130969275, 2130969304, 2130969456, 2130969621, 2130969687, 2130969708, 2130969709, 2130969858, 2130969862, 2130970013, 2130970027 };
    /**
     * In each array the values run in ascending order, with the smaller group first and the larger
     * group after. Adding an entry in the middle shifts the position of every later entry. The
     * final modifier fixes only the reference: any code can overwrite elements, and every reader
     * sees the change.
     */
    public static final int[] ATTRS_b = new int[] { 16842931 };
    /**
     * The single value here also appears inside ATTRS_N0, ATTRS_T1, ATTRS_U1 and others. A value
     * can sit in many arrays at different positions.
     */
    public static final int[] ATTRS_c = new int[] { 16843071 };
    /**
     * This array has length 0. A loop over it does nothing, and any index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTRS_d = new int[0];
    /**
     * Shares its first two values with ATTRS_a, but at different later positions. Index 2 here is
     * 2130968872, while index 2 in ATTRS_a is 2130968708.
     */
    public static final int[] ATTRS_e = new int[] { 2130968700, 2130968707, 2130968872, 2130969236, 2130969862, 2130970027 };
    public static final int[] ATTRS_f = new int[] { 2130969124, 2130969282 };
    public static final int[] ATTRS_g = new int[] { 16842994, 2130968775, 2130968778, 2130969444, 2130969445, 2130969616, 2130969791, 2130969799 };
    public static final int[] ATTRS_h = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static final int[] ATTRS_i = new int[] { 16842960, 16843161 };
    public static final int[] ATTRS_j = new int[] { 16843161, 16843849, 16843850, 16843851 };
    public static final int[] ATTRS_k = new int[] { 16842964, 16843919, 16844096, 2130969091, 2130969125, 2130969430, 2130969431, 2130969432, 2130969847 };
    public static final int[] ATTRS_u = new int[] { 2130969838, 2130969839, 2130969843, 2130969844 };
    public static final int[] ATTRS_v = new int[] { 2130969425, 2130969426, 2130969427 };
    /**
     * Also empty, like ATTRS_d, but a separate object: ATTRS_z == ATTRS_d is false, while
     * Arrays.equals on them is true.
     */
    public static final int[] ATTRS_z = new int[0];
    public static final int[] ATTRS_A = new int[] { 16843033, 2130969825, 2130970010, 2130970011 };
    public static final int[] ATTRS_B = new int[] { 16843074, 2130970004, 2130970005, 2130970006 };
    public static final int[] ATTRS_C = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    public static final int[] ATTRS_D = new int[] { 16842804, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130969068, 2130969069, 2130969070, 2130969071, 2130969073, 2130969074, 2130969075, 2130969076, 2130969095, 2130969161, 2130969200, 2130969209, 2130969333, 2130969435, 2130969915, 2130969972 };
    /**
     * One of the longest arrays. Its positions are only meaningful counted from the start of this
     * array, so inserting or removing a value moves every later position by one.
     */
    public static final int[] ATTRS_E = new int[] { 16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968617, 2130968663, 2130968664, 2130968665, 2130968666, 2130968691, 2130968748, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968780, 2130968781, 2130968816, 2130968827, 2130968886, 2130968887, 2130968888, 2130968890, 2130968891, 2130968892, 2130968893, 2130968918, 2130968920, 2130968942, 2130968989, 2130969042, 2130969047, 2130969048, 2130969054, 2130969059, 2130969081, 2130969083, 2130969087, 2130969088, 2130969090, 2130969250, 2130969269, 2130969440, 2130969441, 2130969442, 2130969443, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969657, 2130969658, 2130969659, 2130969686, 2130969688, 2130969718, 2130969720, 2130969721, 2130969722, 2130969754, 2130969759, 2130969762, 2130969763, 2130969812, 2130969813, 2130969874, 2130969939, 2130969941, 2130969942, 2130969943, 2130969945, 2130969946, 2130969947, 2130969948, 2130969960, 2130969961, 2130970035, 2130970036, 2130970038, 2130970039, 2130970093, 2130970108, 2130970109, 2130970110, 2130970111, 2130970112, 2130970113, 2130970114, 2130970115, 2130970116, 2130970117 };
    public static final int[] ATTRS_F = new int[] { 2130968689, 2130968701, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130969252, 2130969253, 2130969332, 2130969521, 2130969525, 2130969629, 2130969631, 2130970091, 2130970092 };
    public static final int[] ATTRS_h0 = new int[] { 16843065, 2130969241, 2130969276, 2130969281, 2130969554, 2130969781, 2130969783, 2130970047, 2130970050, 2130970057 };
    public static final int[] ATTRS_i0 = new int[] { 2130968622, 2130968709, 2130969091, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969245, 2130969548, 2130969620, 2130969649, 2130969651, 2130969652, 2130969732 };
    public static final int[] ATTRS_j0 = new int[] { 16843072, 2130968964, 2130969298, 2130969767, 2130969775 };
    public static final int[] ATTRS_n0 = new int[] { 16843039, 16843040, 16843840, 2130968709, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968740, 2130968741, 2130968742, 2130968743, 2130969217, 2130969466, 2130969467, 2130969468, 2130969649, 2130969651, 2130969652, 2130969656, 2130969767, 2130969775, 2130969780 };
    public static final int[] ATTRS_L0 = new int[] { 2130968671 };
    public static final int[] ATTRS_M0 = new int[] { 2130969717, 2130969778 };
    public static final int[] ATTRS_N0 = new int[] { 16843071, 16843072, 2130968791, 2130968792, 2130968793, 2130968795, 2130968796, 2130968797, 2130968980, 2130968981, 2130968983, 2130968984, 2130968986 };
    public static final int[] ATTRS_O0 = new int[] { 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809 };
    public static final int[] ATTRS_Q0 = new int[] { 16843016, 2130968813, 2130968814, 2130968815 };
    public static final int[] ATTRS_R0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968819, 2130968820, 2130968824, 2130968825, 2130968828, 2130968829, 2130968830, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968843, 2130968844, 2130968845, 2130968847, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130969109, 2130969242, 2130969256, 2130969261, 2130969738, 2130969767, 2130969775, 2130969787, 2130969962, 2130969978 };
    public static final int[] ATTRS_G1 = new int[] { 2130968818, 2130968839, 2130968840, 2130968841, 2130969764, 2130969800, 2130969802 };
    public static final int[] ATTRS_H1 = new int[] { 2130969277, 2130969279, 2130969280 };
    public static final int[] ATTRS_I1 = new int[] { 2130968861, 2130968864 };
    public static final int[] ATTRS_L1 = new int[] { 2130968862, 2130969499, 2130969765 };
    public static final int[] ATTRS_P1 = new int[] { 2130968876, 2130968877, 2130968878, 2130968987, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969144, 2130969211, 2130969524, 2130969748, 2130969750, 2130969848, 2130970013, 2130970015, 2130970016, 2130970023, 2130970026, 2130970034 };
    public static final int[] ATTRS_Q1 = new int[] { 2130969348, 2130969349 };
    public static final int[] ATTRS_R1 = new int[] { 16843173, 16843551, 16844359, 2130968672, 2130969328 };
    public static final int[] ATTRS_S1 = new int[] { 16843015, 2130968772, 2130968782, 2130968783 };
    /**
     * ATTRS_T1, ATTRS_U1 and ATTRS_W1 share long identical runs, but each is its own copy. An edit
     * to one is not reflected in the others.
     */
    public static final int[] ATTRS_T1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968677, 2130968680, 2130968729, 2130968730, 2130968731, 2130968811, 2130968969, 2130968970, 2130969067, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969232, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969413, 2130969429, 2130969604, 2130969605, 2130969665, 2130969673, 2130969679, 2130969712, 2130969713, 2130969714, 2130970061, 2130970063, 2130970065, 2130970098 };
    public static final int[] ATTRS_U1 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968729, 2130968730, 2130968731, 2130968811, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968966, 2130968969, 2130968970, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969232, 2130969341, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969413, 2130969421, 2130969429 };
    public static final int[] ATTRS_V1 = new int[] { 2130968972, 2130969678 };
    /**
     * Unlike ATTRS_T1, the run near the middle here goes 2130969370 then 2130969372, without
     * 2130969371. Equal runs can still differ by a single entry, so position k here need not match
     * position k there.
     */
    public static final int[] ATTRS_W1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968677, 2130968680, 2130968729, 2130968730, 2130968731, 2130968811, 2130968965, 2130968969, 2130968970, 2130969040, 2130969067, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969232, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969395, 2130969396, 2130969397, 2130969398, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969413, 2130969429, 2130969604, 2130969605, 2130969665, 2130969673, 2130969679, 2130969714, 2130969836, 2130970063, 2130970065 };
    public static final int[] ATTRS_X1 = new int[] { 2130969327, 2130969846 };
    public static final int[] ATTRS_Y1 = new int[] { 16842931, 2130969344, 2130969345, 2130969347, 2130969399, 2130969411, 2130969412 };
    public static final int[] ATTRS_Z1 = new int[] { 2130968688, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969021, 2130969022, 2130969023, 2130969550 };
    public static final int[] ATTRS_a2 = new int[] { 2130968686, 2130968687, 2130968728, 2130968885, 2130969072, 2130969216, 2130969811, 2130969984 };
    public static final int[] ATTRS_b2 = new int[] { 2130969091 };
    public static final int[] ATTRS_c2 = new int[] { 2130968875, 2130969091, 2130969135, 2130969136, 2130969242, 2130969787, 2130969792 };
    public static final int[] ATTRS_d2 = new int[] { 2130968732, 2130968733 };
    public static final int[] ATTRS_g2 = new int[] { 16842766, 2130968709, 2130968710, 2130968747, 2130969091, 2130969109, 2130969152, 2130969153, 2130969242, 2130969254, 2130969523, 2130969705, 2130969738, 2130969767, 2130969775, 2130969787, 2130970083 };
    public static final int[] ATTRS_h2 = new int[] { 2130968732 };
    public static final int[] ATTRS_j2 = new int[] { 2130969315, 2130969438 };
    public static final int[] ATTRS_k2 = new int[] { 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207 };
    public static final int[] ATTRS_l2 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969199, 2130969208, 2130969209, 2130969210, 2130970070 };
    public static final int[] ATTRS_m2 = new int[] { 16843017, 16843264, 2130969213 };
    public static final int[] ATTRS_q2 = new int[] { 16842755, 16842960, 16842961 };
    public static final int[] ATTRS_r2 = new int[] { 16842755, 16842961 };
    public static final int[] ATTRS_s2 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] ATTRS_t2 = new int[] { 16843173, 16844052 };
    public static final int[] ATTRS_u2 = new int[] { 2130968674, 2130968744, 2130968766, 2130968988, 2130969009, 2130969270, 2130969271, 2130969272, 2130969273, 2130969647, 2130969740, 2130969741, 2130969745, 2130970100 };
    public static final int[] ATTRS_v2 = new int[] { 2130969466, 2130969467, 2130969468, 2130969649, 2130969651, 2130969652, 2130969654, 2130969656 };
    public static final int[] ATTRS_w2 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969013, 2130969215, 2130969604, 2130969606, 2130970061, 2130970063, 2130970065 };
    /**
     * ATTRS_x2 and ATTRS_z2 agree in their first 16 entries, indexes 0 to 15. From index 16 they
     * differ: index 16 is 2130970102 here but 2130970101 in ATTRS_z2, and only this array holds
     * 2130970106. Both have 21 entries.
     */
    public static final int[] ATTRS_x2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969013, 2130969215, 2130969604, 2130969606, 2130970063, 2130970065, 2130970102, 2130970103, 2130970104, 2130970105, 2130970106 };
    public static final int[] ATTRS_y2 = new int[] { 2130969013, 2130969067, 2130969215, 2130969325, 2130969606, 2130969665, 2130969667, 2130969668, 2130969669, 2130969670, 2130969803, 2130970063 };
    /**
     * Matches ATTRS_x2 up to index 15; see there for how the last five entries differ.
     */
    public static final int[] ATTRS_z2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969013, 2130969215, 2130969604, 2130969606, 2130970063, 2130970065, 2130970101, 2130970102, 2130970103, 2130970104, 2130970105 };
    public static final int[] ATTRS_A2 = new int[] { 2130969215, 2130969606, 2130969607, 2130969608, 2130969632, 2130969634, 2130969635, 2130970067, 2130970068, 2130970069, 2130970095, 2130970096, 2130970097 };
    /**
     * Close to the shared run in ATTRS_T1, but with no lower-range entries before 16842948 and
     * different values at the end. Positions do not line up with the larger arrays.
     */
    public static final int[] ATTRS_B2 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968729, 2130968730, 2130968731, 2130968811, 2130968969, 2130968970, 2130969232, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408, 2130969413, 2130969429, 2130969522, 2130969527, 2130969553, 2130969557 };
    public static final int[] ATTRS_C2 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130969052, 2130969057, 2130969529, 2130969784 };
    public static final int[] ATTRS_D2 = new int[] { 16842931, 16842996, 16842997, 16843137 };
    public static final int[] ATTRS_E2 = new int[] { 2130969274, 2130969278, 2130970056 };
    public static final int[] ATTRS_F2 = new int[] { 16843436, 16843437 };
    public static final int[] ATTRS_G2 = new int[] { 2130968702, 2130968703, 2130968704, 2130968705, 2130968709 };
    public static final int[] ATTRS_H2 = new int[] { 2130969471, 2130969472, 2130969473, 2130969474, 2130969475, 2130969476 };
    public static final int[] ATTRS_I2 = new int[] { 16843296, 16843916, 2130969080, 2130969795, 2130969796, 2130969797, 2130969798 };
    public static final int[] ATTRS_Q2 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968709, 2130968710, 2130968997, 2130969091, 2130969255, 2130969257, 2130969258, 2130969259, 2130969262, 2130969263, 2130969738, 2130969767, 2130969775, 2130969849, 2130969850, 2130970033 };
    public static final int[] ATTRS_l3 = new int[] { 16842766, 2130968817, 2130969764, 2130969802 };
    /**
     * 2130970124 is the largest value in any array here. It is still 16513523 below
     * Integer.MAX_VALUE (2147483647), so every entry fits in a signed int without overflow.
     */
    public static final int[] ATTRS_q3 = new int[] { 16843277, 2130968709, 2130969026, 2130969027, 2130969028, 2130969029, 2130969627, 2130969719, 2130970122, 2130970123, 2130970124 };
    public static final int[] ATTRS_A3 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969296, 2130969308, 2130969309, 2130969316, 2130969317, 2130969322 };
    public static final int[] ATTRS_L3 = new int[] { 16843237, 2130968794, 2130968819, 2130968821, 2130968822, 2130968823, 2130968824, 2130969738, 2130969767, 2130969775, 2130969840, 2130969849, 2130969850 };
    public static final int[] ATTRS_M3 = new int[] { 16843015, 2130968772, 2130968774, 2130968776, 2130968777, 2130968782, 2130968810, 2130968826, 2130969113, 2130969120, 2130970086 };
    public static final int[] ATTRS_X3 = new int[] { 2130969841, 2130969842 };
    public static final int[] ATTRS_Y3 = new int[] { 2130969053, 2130969055, 2130969056, 2130969058, 2130969334 };
    public static final int[] ATTRS_Z3 = new int[] { 2130968782, 2130970086 };
    public static final int[] ATTRS_c4 = new int[] { 2130969767, 2130969775 };
    public static final int[] ATTRS_f4 = new int[] { 2130969988, 2130969989, 2130969990, 2130969991, 2130970051, 2130970052, 2130970053 };
    public static final int[] ATTRS_g4 = new int[] { 16843958, 16844159, 2130969435 };
    public static final int[] ATTRS_k4 = new int[] { 16842804, 16844159, 2130969435 };
    public static final int[] ATTRS_o4 = new int[] { 2130968709, 2130968863, 2130969326 };
    public static final int[] ATTRS_p4 = new int[] { 2130969457, 2130969460, 2130969620, 2130969859, 2130970014 };
    public static final int[] ATTRS_v4 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static final int[] ATTRS_w4 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968673, 2130968973, 2130969262, 2130969263, 2130969630, 2130969782, 2130970041 };
    public static final int[] ATTRS_x4 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969704, 2130969852 };
    public static final int[] ATTRS_y4 = new int[] { 2130969558, 2130969559, 2130969560, 2130969561, 2130969562, 2130969563 };
    public static final int[] ATTRS_z4 = new int[] { 2130968677, 2130968680, 2130969067, 2130969603, 2130969605, 2130969665, 2130969712, 2130969713, 2130969714, 2130970063 };
    public static final int[] ATTRS_A4 = new int[] { 2130969633, 2130969636 };
    public static final int[] ATTRS_B4 = new int[] { 2130968683, 2130969010, 2130969341, 2130969564, 2130969604, 2130969788 };
    public static final int[] ATTRS_C4 = new int[] { 2130969030, 2130969342 };
    public static final int[] ATTRS_D4 = new int[] { 2130969910, 2130969911, 2130969912 };
    public static final int[] ATTRS_E4 = new int[] { 16843093, 16843097, 16843173, 2130969465, 2130969767 };
    public static final int[] ATTRS_K4 = new int[] { 2130968615, 2130968709, 2130969091, 2130969294, 2130969295, 2130969300, 2130969301, 2130969305, 2130969306, 2130969307, 2130969319, 2130969320, 2130969321, 2130969322, 2130969331, 2130969547 };
    public static final int[] ATTRS_b5 = new int[] { 2130969235, 2130969303, 2130969549, 2130969649, 2130969654, 2130969656, 2130969767, 2130969775 };
    /**
     * Several of its values also appear in ATTRS_K4 and ATTRS_A3, at different indexes in each.
     * Read each position against this array alone.
     */
    public static final int[] ATTRS_c5 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968750, 2130969055, 2130969056, 2130969078, 2130969091, 2130969235, 2130969295, 2130969297, 2130969299, 2130969300, 2130969301, 2130969302, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969318, 2130969320, 2130969322, 2130969323, 2130969547, 2130969767, 2130969775, 2130969853, 2130969854, 2130969855, 2130969856, 2130970042 };
    public static final int[] ATTRS_K5 = new int[] { 2130968859, 2130969908 };
    public static final int[] ATTRS_L5 = new int[] { 2130968690, 2130969060, 2130969061, 2130969062, 2130969433, 2130969518, 2130969526, 2130969609, 2130969625, 2130969638, 2130969739, 2130969820, 2130969821, 2130969822, 2130969823, 2130969824, 2130970043, 2130970044, 2130970045 };
    public static final int[] ATTRS_M5 = new int[] { 16843126, 16843465, 2130969646 };
    public static final int[] ATTRS_N5 = new int[] { 2130969837 };
    public static final int[] ATTRS_O5 = new int[] { 16842972, 16843551, 2130969387, 2130969604, 2130970098 };
    public static final int[] ATTRS_P5 = new int[] { 2130969499 };
    public static final int[] ATTRS_R5 = new int[] { 2130969555, 2130970090 };
    public static final int[] ATTRS_S5 = new int[] { 2130969648, 2130969655 };
    public static final int[] ATTRS_T5 = new int[] { 16842948, 16842987, 16842993, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969343, 2130969737, 2130969810, 2130969826 };
    public static final int[] ATTRS_V5 = new int[] { 2130969288 };
    public static final int[] ATTRS_X5 = new int[] { 2130968739 };
    public static final int[] ATTRS_Z5 = new int[] { 16842804, 16843087, 16843088, 2130968709, 2130969031, 2130969034, 2130969091, 2130969212, 2130969243, 2130969620, 2130969849, 2130969850, 2130970012 };
    public static final int[] ATTRS_a6 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968678, 2130968679, 2130968692, 2130968699, 2130968709, 2130968865, 2130968963, 2130969033, 2130969219, 2130969235, 2130969243, 2130969264, 2130969340, 2130969715, 2130969716, 2130969751, 2130969752, 2130969753, 2130969857, 2130969866, 2130970085, 2130970099 };
    public static final int[] ATTRS_b6 = new int[] { 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002 };
    public static final int[] ATTRS_m6 = new int[] { 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130969767, 2130969775, 2130969849, 2130969850 };
    public static final int[] ATTRS_n6 = new int[] { 16843039, 16843040, 16843840, 2130968709, 2130968734, 2130968991, 2130969767, 2130969775 };
    public static final int[] ATTRS_t6 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969233, 2130969234, 2130969329, 2130969330, 2130969556, 2130969985, 2130969986, 2130969987, 2130969992, 2130969993, 2130969994, 2130969998, 2130969999, 2130970001, 2130970002, 2130970003, 2130970007, 2130970008, 2130970009, 2130970047, 2130970048, 2130970049, 2130970054, 2130970055, 2130970056 };
    public static final int[] ATTRS_u6 = new int[] { 2130969806, 2130969807, 2130969808 };
    public static final int[] ATTRS_v6 = new int[] { 16843039, 2130968613, 2130968681, 2130968706, 2130968709, 2130968710, 2130969091, 2130969519, 2130969767, 2130969775 };
    public static final int[] ATTRS_G6 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969687 };
    public static final int[] ATTRS_H6 = new int[] { 16842960, 2130968971 };
    /**
     * Same six values in the same order as ATTRS_h, but a distinct array: identity comparison
     * fails, while Arrays.equals returns true. Writing to an element of one does not change the
     * other.
     */
    public static final int[] ATTRS_I6 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * The single value here is also index 0 of ATTRS_j and index 1 of ATTRS_i, so the same value
     * sits at different positions.
     */
    public static final int[] ATTRS_J6 = new int[] { 16843161 };
    public static final int[] ATTRS_K6 = new int[] { 2130969035 };
    public static final int[] ATTRS_L6 = new int[] { 16843044, 16843045, 16843074, 2130969790, 2130969819, 2130969870, 2130969871, 2130969875, 2130969995, 2130969996, 2130969997, 2130970046, 2130970058, 2130970059 };
    public static final int[] ATTRS_M6 = new int[] { 2130970086 };
    public static final int[] ATTRS_N6 = new int[] { 16842754, 16842994, 16843087 };
    public static final int[] ATTRS_O6 = new int[] { 2130969878, 2130969879, 2130969881, 2130969882, 2130969883, 2130969884, 2130969885, 2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893, 2130969894, 2130969895, 2130969896, 2130969897, 2130969898, 2130969899, 2130969900, 2130969902, 2130969903, 2130969905, 2130969906, 2130969907 };
    /**
     * The smaller-range values fill indexes 0 to 11 and the larger ones indexes 12 to 15. Both
     * groups keep the ascending order.
     */
    public static final int[] ATTRS_P6 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969200, 2130969209, 2130969915, 2130969972 };
    public static final int[] ATTRS_d7 = new int[] { 2130969967 };
    /**
     * The last two lower-range values, 16843095 and 16843098, sit at indexes 5 and 6. The larger
     * values start at index 7.
     */
    public static final int[] ATTRS_f7 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969011, 2130969012, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969121, 2130969122, 2130969126, 2130969237, 2130969238, 2130969239, 2130969240, 2130969246, 2130969247, 2130969248, 2130969249, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969675, 2130969676, 2130969677, 2130969701, 2130969702, 2130969703, 2130969767, 2130969775, 2130969829, 2130969830, 2130969831, 2130969832, 2130969833, 2130969834, 2130969835, 2130969863, 2130969864, 2130969865 };
    public static final int[] ATTRS_A8 = new int[] { 16842804, 2130969107, 2130969108 };
    public static final int[] ATTRS_E8 = new int[] { 16842927, 16843072, 2130968773, 2130968873, 2130968874, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130969456, 2130969459, 2130969520, 2130969547, 2130969618, 2130969619, 2130969687, 2130969858, 2130969860, 2130969861, 2130970013, 2130970017, 2130970018, 2130970019, 2130970020, 2130970021, 2130970022, 2130970024, 2130970025 };
    public static final int[] ATTRS_F8 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968709, 2130969786 };
    public static final int[] ATTRS_G8 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970061 };
    public static final int[] ATTRS_H8 = new int[] { 16842960, 2130968698, 2130968967, 2130968968, 2130969085, 2130969342, 2130969601, 2130969665, 2130969827, 2130970062, 2130970064 };
    public static final int[] ATTRS_I8 = new int[] { 2130968971, 2130969728, 2130969729, 2130969730, 2130969731 };
    public static final int[] ATTRS_J8 = new int[] { 16842752, 16842970, 2130969650, 2130969653, 2130969983 };
    public static final int[] ATTRS_K8 = new int[] { 16842964, 2130968709, 2130968710 };
    /**
     * One entry only; index 0 is the sole valid position.
     */
    public static final int[] ATTRS_L8 = new int[] { 16842948 };
    /**
     * Three entries, all from the smaller range. Valid indexes are 0, 1 and 2.
     */
    public static final int[] ATTRS_M8 = new int[] { 16842960, 16842994, 16842995 };

}
