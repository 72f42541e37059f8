/*
 * Static data only: int constants holding zero-based positions, then int arrays of id values, with
 * no methods that read either. A caller pairs them as array[position], so a position constant
 * picks the right element only in the array whose order it was counted against. Nothing here
 * records which array that is, or checks that the position is below that array's length. The
 * constants run from 0 to 66 and the arrays from 0 to 127 entries, so a mismatched pair either
 * reads a wrong id or throws ArrayIndexOutOfBoundsException.
 */
package res.ids;

/**
 * Attribute index constants and styleable attribute id arrays.
 */
public final class StyleableIds
{
    /**
     * Each constant is a static final int set from a literal, so javac treats it as a compile-time
     * constant and copies the number into every class that reads it. A class compiled against an
     * old value keeps that old number until it is recompiled as well. Values are zero-based: 15
     * means the sixteenth entry of whichever array it is used with.
     */
    public final static int attrIndex_A0 = 15;
    public final static int attrIndex_A1 = 41;
    public final static int attrIndex_A2 = 12;
    public final static int attrIndex_A3 = 9;
    public final static int attrIndex_A4 = 6;
    public final static int attrIndex_A5 = 15;
    public final static int attrIndex_A6 = 9;
    public final static int attrIndex_A7 = 25;
    /**
     * The constants ending in 8 form one ascending count, a8=8 through z8=33 and then A8=34
     * through W8=56, so each step to the next letter adds one position. Inserting an entry in the
     * array these index would require moving every later constant of the series up by one.
     */
    public final static int attrIndex_A8 = 34;
    public final static int attrIndex_B0 = 16;
    public final static int attrIndex_B2 = 15;
    public final static int attrIndex_B3 = 10;
    public final static int attrIndex_B4 = 7;
    public final static int attrIndex_B5 = 16;
    public final static int attrIndex_B6 = 10;
    public final static int attrIndex_B8 = 35;
    public final static int attrIndex_C0 = 17;
    /**
     * This is the first of many constants whose value is 0, and it is a valid first position, not
     * an unset marker. Sharing a number does not tie constants together: each is only a position,
     * so its value must be checked against the one array it is used on.
     */
    public final static int attrIndex_C1 = 0;
    public final static int attrIndex_C2 = 16;
    public final static int attrIndex_C3 = 11;
    public final static int attrIndex_C4 = 8;
    public final static int attrIndex_C5 = 17;
    public final static int attrIndex_C7 = 0;
    public final static int attrIndex_C8 = 36;
    public final static int attrIndex_D0 = 18;
    public final static int attrIndex_D1 = 1;
    public final static int attrIndex_D3 = 12;
    public final static int attrIndex_D4 = 9;
    public final static int attrIndex_D5 = 18;
    public final static int attrIndex_D7 = 1;
    public final static int attrIndex_D8 = 37;
    public final static int attrIndex_E0 = 19;
    public final static int attrIndex_E1 = 2;
    public final static int attrIndex_E2 = 0;
    public final static int attrIndex_E3 = 13;
    public final static int attrIndex_E4 = 10;
    public final static int attrIndex_E5 = 19;
    public final static int attrIndex_E7 = 2;
    public final static int attrIndex_E8 = 38;
    /**
     * From attrIndex_F to attrIndex_Q the single-letter constants run 0 through 11 without a gap
     * (F=0, G=1, up to Q=11). attrIndex_T to attrIndex_Z restart the pattern at 0 and reach 6 (T=0
     * up to Z=6). In either run, an entry added in the middle of the indexed array shifts every
     * later member by one.
     */
    public final static int attrIndex_F = 0;
    public final static int attrIndex_F0 = 20;
    public final static int attrIndex_F1 = 3;
    public final static int attrIndex_F3 = 14;
    public final static int attrIndex_F5 = 20;
    public final static int attrIndex_F6 = 0;
    public final static int attrIndex_F7 = 3;
    public final static int attrIndex_F8 = 39;
    public final static int attrIndex_G = 1;
    public final static int attrIndex_G1 = 4;
    public final static int attrIndex_G2 = 0;
    public final static int attrIndex_G3 = 15;
    public final static int attrIndex_G5 = 21;
    public final static int attrIndex_G6 = 1;
    public final static int attrIndex_G7 = 4;
    public final static int attrIndex_G8 = 40;
    public final static int attrIndex_H = 2;
    public final static int attrIndex_H1 = 5;
    public final static int attrIndex_H2 = 1;
    public final static int attrIndex_H3 = 16;
    public final static int attrIndex_H5 = 22;
    public final static int attrIndex_H6 = 2;
    public final static int attrIndex_H7 = 5;
    public final static int attrIndex_H8 = 41;
    public final static int attrIndex_I = 3;
    public final static int attrIndex_I1 = 6;
    /**
     * The suffix-3 series jumps here from H3=16 to I3=19, so 17 and 18 have no constant in this
     * series. The number must stay equal to the real position of its entry; closing the gap would
     * make I3 and everything after it read earlier entries.
     */
    public final static int attrIndex_I3 = 19;
    public final static int attrIndex_I4 = 0;
    public final static int attrIndex_I5 = 23;
    public final static int attrIndex_I6 = 3;
    public final static int attrIndex_I7 = 6;
    public final static int attrIndex_I8 = 42;
    public final static int attrIndex_J = 4;
    public final static int attrIndex_J0 = 3;
    public final static int attrIndex_J3 = 20;
    public final static int attrIndex_J4 = 1;
    public final static int attrIndex_J5 = 24;
    public final static int attrIndex_J6 = 4;
    public final static int attrIndex_J7 = 7;
    public final static int attrIndex_J8 = 43;
    public final static int attrIndex_K = 5;
    public final static int attrIndex_K3 = 21;
    public final static int attrIndex_K5 = 25;
    public final static int attrIndex_K6 = 5;
    public final static int attrIndex_K7 = 8;
    public final static int attrIndex_K8 = 44;
    public final static int attrIndex_L = 6;
    public final static int attrIndex_L1 = 0;
    public final static int attrIndex_L2 = 0;
    public final static int attrIndex_L4 = 0;
    public final static int attrIndex_L5 = 26;
    public final static int attrIndex_L6 = 6;
    public final static int attrIndex_L7 = 9;
    public final static int attrIndex_L8 = 45;
    public final static int attrIndex_M = 7;
    public final static int attrIndex_M0 = 0;
    public final static int attrIndex_M1 = 1;
    public final static int attrIndex_M2 = 1;
    public final static int attrIndex_M3 = 0;
    public final static int attrIndex_M4 = 1;
    public final static int attrIndex_M5 = 27;
    public final static int attrIndex_M6 = 7;
    public final static int attrIndex_M7 = 10;
    public final static int attrIndex_M8 = 46;
    public final static int attrIndex_N = 8;
    public final static int attrIndex_N0 = 1;
    public final static int attrIndex_N2 = 2;
    public final static int attrIndex_N3 = 1;
    /**
     * After M5=27 the series resumes at N5=30, leaving 28 and 29 unnamed; O5 to R5 then continue
     * as 31 to 34. The lowercase l5 to z5 (0 to 14) and A5=15 precede this run, giving one
     * ascending count with that two-step hole.
     */
    public final static int attrIndex_N5 = 30;
    public final static int attrIndex_N6 = 8;
    /**
     * C7 to M7 count 0 to 10, but N7 is 12 and O7 is 14, so 11 and 13 are skipped. Any renumbering
     * has to follow the real positions rather than restore a steady step of one.
     */
    public final static int attrIndex_N7 = 12;
    public final static int attrIndex_N8 = 47;
    public final static int attrIndex_O = 9;
    public final static int attrIndex_O0 = 2;
    public final static int attrIndex_O1 = 0;
    public final static int attrIndex_O3 = 2;
    public final static int attrIndex_O5 = 31;
    public final static int attrIndex_O6 = 9;
    public final static int attrIndex_O7 = 14;
    public final static int attrIndex_O8 = 48;
    public final static int attrIndex_P = 10;
    public final static int attrIndex_P0 = 3;
    public final static int attrIndex_P1 = 1;
    public final static int attrIndex_P4 = 0;
    public final static int attrIndex_P5 = 32;
    public final static int attrIndex_P8 = 49;
    public final static int attrIndex_Q = 11;
    public final static int attrIndex_Q0 = 4;
    public final static int attrIndex_Q1 = 2;
    public final static int attrIndex_Q3 = 1;
    public final static int attrIndex_Q4 = 1;
    public final static int attrIndex_Q5 = 33;
    public final static int attrIndex_Q7 = 0;
    public final static int attrIndex_Q8 = 50;
    public final static int attrIndex_R0 = 5;
    public final static int attrIndex_R3 = 2;
    public final static int attrIndex_R4 = 2;
    public final static int attrIndex_R5 = 34;
    public final static int attrIndex_R8 = 51;
    public final static int attrIndex_S0 = 6;
    public final static int attrIndex_S3 = 3;
    public final static int attrIndex_S7 = 0;
    public final static int attrIndex_S8 = 52;
    public final static int attrIndex_T = 0;
    public final static int attrIndex_T0 = 7;
    public final static int attrIndex_T3 = 4;
    public final static int attrIndex_T4 = 0;
    public final static int attrIndex_T7 = 1;
    public final static int attrIndex_T8 = 53;
    public final static int attrIndex_U = 1;
    public final static int attrIndex_U0 = 8;
    public final static int attrIndex_U2 = 3;
    public final static int attrIndex_U3 = 6;
    public final static int attrIndex_U4 = 1;
    public final static int attrIndex_U7 = 2;
    public final static int attrIndex_U8 = 54;
    public final static int attrIndex_V = 2;
    public final static int attrIndex_V0 = 9;
    public final static int attrIndex_V2 = 4;
    public final static int attrIndex_V3 = 7;
    public final static int attrIndex_V4 = 2;
    public final static int attrIndex_V7 = 3;
    public final static int attrIndex_V8 = 55;
    public final static int attrIndex_W = 3;
    public final static int attrIndex_W0 = 10;
    public final static int attrIndex_W2 = 5;
    public final static int attrIndex_W3 = 8;
    public final static int attrIndex_W7 = 4;
    public final static int attrIndex_W8 = 56;
    public final static int attrIndex_X = 4;
    public final static int attrIndex_X0 = 11;
    public final static int attrIndex_X3 = 9;
    public final static int attrIndex_X6 = 0;
    public final static int attrIndex_X7 = 5;
    /**
     * W8 is 56 and X8 is 59, so positions 57 and 58 carry no constant in the suffix-8 series. The
     * count then goes on through Y8=60 and Z8=61 into a9=62 to e9=66.
     */
    public final static int attrIndex_X8 = 59;
    public final static int attrIndex_Y = 5;
    public final static int attrIndex_Y0 = 12;
    public final static int attrIndex_Y5 = 0;
    public final static int attrIndex_Y6 = 1;
    public final static int attrIndex_Y7 = 6;
    public final static int attrIndex_Y8 = 60;
    public final static int attrIndex_Z = 6;
    public final static int attrIndex_Z0 = 13;
    public final static int attrIndex_Z3 = 0;
    public final static int attrIndex_Z6 = 2;
    public final static int attrIndex_Z7 = 7;
    public final static int attrIndex_Z8 = 61;
    public final static int attrIndex_a0 = 7;
    public final static int attrIndex_a1 = 14;
    public final static int attrIndex_a4 = 1;
    public final static int attrIndex_a8 = 8;
    public final static int attrIndex_a9 = 62;
    public final static int attrIndex_b0 = 8;
    public final static int attrIndex_b1 = 15;
    public final static int attrIndex_b4 = 2;
    public final static int attrIndex_b7 = 0;
    public final static int attrIndex_b8 = 9;
    public final static int attrIndex_b9 = 63;
    public final static int attrIndex_c0 = 9;
    public final static int attrIndex_c1 = 16;
    public final static int attrIndex_c4 = 3;
    public final static int attrIndex_c7 = 1;
    public final static int attrIndex_c8 = 10;
    public final static int attrIndex_c9 = 64;
    public final static int attrIndex_d0 = 10;
    public final static int attrIndex_d1 = 17;
    public final static int attrIndex_d4 = 4;
    public final static int attrIndex_d6 = 0;
    public final static int attrIndex_d7 = 2;
    public final static int attrIndex_d8 = 11;
    public final static int attrIndex_d9 = 65;
    public final static int attrIndex_e0 = 11;
    public final static int attrIndex_e1 = 18;
    public final static int attrIndex_e4 = 5;
    public final static int attrIndex_e7 = 3;
    public final static int attrIndex_e8 = 12;
    /**
     * 66 is the largest position held by any constant in this class. Read with it, an array needs
     * at least 67 entries; with any shorter one the access throws ArrayIndexOutOfBoundsException.
     */
    public final static int attrIndex_e9 = 66;
    public final static int attrIndex_f0 = 12;
    public final static int attrIndex_f1 = 19;
    public final static int attrIndex_f2 = 0;
    public final static int attrIndex_f4 = 6;
    public final static int attrIndex_f6 = 0;
    public final static int attrIndex_f7 = 4;
    public final static int attrIndex_f8 = 13;
    public final static int attrIndex_g0 = 13;
    public final static int attrIndex_g1 = 20;
    public final static int attrIndex_g2 = 2;
    public final static int attrIndex_g4 = 7;
    public final static int attrIndex_g7 = 5;
    public final static int attrIndex_g8 = 14;
    public final static int attrIndex_g9 = 0;
    public final static int attrIndex_h0 = 14;
    public final static int attrIndex_h1 = 21;
    public final static int attrIndex_h2 = 3;
    public final static int attrIndex_h4 = 8;
    public final static int attrIndex_h7 = 6;
    public final static int attrIndex_h8 = 15;
    public final static int attrIndex_h9 = 1;
    public final static int attrIndex_i0 = 15;
    public final static int attrIndex_i1 = 22;
    public final static int attrIndex_i2 = 4;
    public final static int attrIndex_i4 = 9;
    public final static int attrIndex_i6 = 0;
    public final static int attrIndex_i7 = 7;
    public final static int attrIndex_i8 = 16;
    public final static int attrIndex_i9 = 2;
    public final static int attrIndex_j1 = 23;
    public final static int attrIndex_j2 = 5;
    public final static int attrIndex_j6 = 1;
    public final static int attrIndex_j7 = 8;
    public final static int attrIndex_j8 = 17;
    public final static int attrIndex_k1 = 24;
    public final static int attrIndex_k3 = 0;
    public final static int attrIndex_k4 = 0;
    public final static int attrIndex_k6 = 2;
    public final static int attrIndex_k7 = 9;
    public final static int attrIndex_k8 = 18;
    /**
     * The lowercase single letters l to s count 0 to 7 (l=0, m=1, up to s=7), a third run of the
     * same shape as F to Q. They differ from it only in where they start.
     */
    public final static int attrIndex_l = 0;
    public final static int attrIndex_l0 = 0;
    public final static int attrIndex_l1 = 25;
    public final static int attrIndex_l2 = 0;
    public final static int attrIndex_l3 = 1;
    public final static int attrIndex_l4 = 1;
    public final static int attrIndex_l5 = 0;
    public final static int attrIndex_l6 = 3;
    public final static int attrIndex_l7 = 10;
    public final static int attrIndex_l8 = 19;
    public final static int attrIndex_m = 1;
    public final static int attrIndex_m0 = 1;
    public final static int attrIndex_m1 = 26;
    public final static int attrIndex_m2 = 1;
    public final static int attrIndex_m3 = 2;
    public final static int attrIndex_m4 = 2;
    public final static int attrIndex_m5 = 1;
    public final static int attrIndex_m6 = 4;
    public final static int attrIndex_m7 = 11;
    public final static int attrIndex_m8 = 20;
    public final static int attrIndex_n = 2;
    public final static int attrIndex_n0 = 2;
    public final static int attrIndex_n1 = 27;
    public final static int attrIndex_n3 = 3;
    public final static int attrIndex_n4 = 3;
    public final static int attrIndex_n5 = 2;
    public final static int attrIndex_n6 = 5;
    public final static int attrIndex_n7 = 12;
    public final static int attrIndex_n8 = 21;
    public final static int attrIndex_o = 3;
    public final static int attrIndex_o0 = 3;
    public final static int attrIndex_o1 = 28;
    public final static int attrIndex_o2 = 0;
    public final static int attrIndex_o3 = 4;
    public final static int attrIndex_o4 = 4;
    public final static int attrIndex_o5 = 3;
    public final static int attrIndex_o6 = 6;
    public final static int attrIndex_o7 = 13;
    public final static int attrIndex_o8 = 22;
    public final static int attrIndex_p = 4;
    public final static int attrIndex_p0 = 4;
    public final static int attrIndex_p1 = 29;
    public final static int attrIndex_p2 = 1;
    public final static int attrIndex_p3 = 5;
    public final static int attrIndex_p4 = 5;
    public final static int attrIndex_p5 = 4;
    public final static int attrIndex_p6 = 7;
    public final static int attrIndex_p7 = 14;
    public final static int attrIndex_p8 = 23;
    public final static int attrIndex_q = 5;
    public final static int attrIndex_q0 = 5;
    public final static int attrIndex_q1 = 30;
    public final static int attrIndex_q2 = 2;
    public final static int attrIndex_q4 = 6;
    public final static int attrIndex_q5 = 5;
    public final static int attrIndex_q6 = 8;
    public final static int attrIndex_q7 = 15;
    public final static int attrIndex_q8 = 24;
    public final static int attrIndex_r = 6;
    public final static int attrIndex_r0 = 6;
    public final static int attrIndex_r1 = 31;
    public final static int attrIndex_r2 = 3;
    public final static int attrIndex_r3 = 0;
    public final static int attrIndex_r4 = 7;
    public final static int attrIndex_r5 = 6;
    public final static int attrIndex_r6 = 9;
    public final static int attrIndex_r7 = 16;
    public final static int attrIndex_r8 = 25;
    public final static int attrIndex_s = 7;
    public final static int attrIndex_s0 = 7;
    public final static int attrIndex_s1 = 32;
    public final static int attrIndex_s2 = 4;
    public final static int attrIndex_s3 = 1;
    /**
     * The suffix-4 lowercase series runs k4=0 to r4=7 and then jumps to s4=11 and t4=12. Positions
     * 8 to 10 therefore have no constant in this run.
     */
    public final static int attrIndex_s4 = 11;
    public final static int attrIndex_s5 = 7;
    public final static int attrIndex_s7 = 17;
    public final static int attrIndex_s8 = 26;
    public final static int attrIndex_t0 = 8;
    public final static int attrIndex_t1 = 33;
    public final static int attrIndex_t2 = 5;
    public final static int attrIndex_t3 = 2;
    public final static int attrIndex_t4 = 12;
    public final static int attrIndex_t5 = 8;
    public final static int attrIndex_t6 = 0;
    public final static int attrIndex_t7 = 18;
    public final static int attrIndex_t8 = 27;
    public final static int attrIndex_u0 = 9;
    public final static int attrIndex_u1 = 34;
    public final static int attrIndex_u2 = 6;
    public final static int attrIndex_u3 = 3;
    public final static int attrIndex_u5 = 9;
    public final static int attrIndex_u6 = 1;
    public final static int attrIndex_u7 = 19;
    public final static int attrIndex_u8 = 28;
    /**
     * v, w and x give 0, 1 and 2, a short run that restarts at zero like the other single-letter
     * groups.
     */
    public final static int attrIndex_v = 0;
    public final static int attrIndex_v0 = 10;
    public final static int attrIndex_v1 = 35;
    public final static int attrIndex_v2 = 7;
    public final static int attrIndex_v3 = 4;
    public final static int attrIndex_v4 = 0;
    public final static int attrIndex_v5 = 10;
    public final static int attrIndex_v6 = 2;
    public final static int attrIndex_v7 = 20;
    public final static int attrIndex_v8 = 29;
    public final static int attrIndex_w = 1;
    public final static int attrIndex_w0 = 11;
    public final static int attrIndex_w1 = 36;
    public final static int attrIndex_w2 = 8;
    public final static int attrIndex_w3 = 5;
    public final static int attrIndex_w4 = 1;
    public final static int attrIndex_w5 = 11;
    public final static int attrIndex_w6 = 3;
    public final static int attrIndex_w7 = 21;
    public final static int attrIndex_w8 = 30;
    public final static int attrIndex_x = 2;
    public final static int attrIndex_x0 = 12;
    public final static int attrIndex_x1 = 37;
    public final static int attrIndex_x2 = 9;
    public final static int attrIndex_x3 = 6;
    public final static int attrIndex_x4 = 2;
    public final static int attrIndex_x5 = 12;
    public final static int attrIndex_x6 = 4;
    public final static int attrIndex_x7 = 22;
    public final static int attrIndex_x8 = 31;
    public final static int attrIndex_y0 = 13;
    /**
     * The suffix-1 lowercase count a1=14 to x1=37 rises by one each step, then skips 38: y1 is 39,
     * z1 is 40 and A1 continues at 41.
     */
    public final static int attrIndex_y1 = 39;
    public final static int attrIndex_y2 = 10;
    public final static int attrIndex_y3 = 7;
    public final static int attrIndex_y4 = 3;
    public final static int attrIndex_y5 = 13;
    public final static int attrIndex_y6 = 5;
    public final static int attrIndex_y7 = 23;
    public final static int attrIndex_y8 = 32;
    public final static int attrIndex_z0 = 14;
    public final static int attrIndex_z1 = 40;
    public final static int attrIndex_z2 = 11;
    public final static int attrIndex_z3 = 8;
    public final static int attrIndex_z4 = 4;
    public final static int attrIndex_z5 = 14;
    public final static int attrIndex_z6 = 6;
    public final static int attrIndex_z7 = 24;
    public final static int attrIndex_z8 = 33;
    /**
     * final fixes only the field's reference; the array object is shared by every reader and its
     * elements can still be assigned, so a write is seen program-wide. This array has 29 entries
     * in ascending numeric order, so valid positions are 0 to 28. Traced: element 0 is 0x7f040044
     * and element 15 is 0x7f040205, while position 29 or above throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] styleable_a =
        new int[] { 0x7f040044,0x7f04004b,0x7f04004c,0x7f04011c,0x7f04011d,0x7f04011e,
        0x7f04011f,0x7f040120,0x7f040121,0x7f040147,0x7f04015f,0x7f040160,
        0x7f040181,0x7f0401f8,0x7f0401ff,0x7f040205,0x7f040206,0x7f04020a,
        0x7f040218,0x7f040230,0x7f0402a9,0x7f040323,0x7f040355,0x7f04036a,
        0x7f04036b,0x7f0403d9,0x7f0403dd,0x7f040457,0x7f040465 };
    /**
     * A one-entry array: only position 0 is valid, and it reads 0x10100b3. The same value opens
     * styleable_a2, styleable_e3 and styleable_k5. Each of those is its own array object, so
     * editing one leaves the others unchanged.
     */
    public final static int[] styleable_b =
        new int[] { 0x10100b3 };
    /**
     * Single entry 0x101013f, readable only at position 0. The same value sits at position 0 of
     * styleable_I0 but at position 11 of styleable_V1, so an id's position depends on the array
     * holding it.
     */
    public final static int[] styleable_c =
        new int[] { 0x101013f };
    /**
     * Zero-length array: length is 0, a for-each loop over it runs no iterations, and reading any
     * position, even 0, throws ArrayIndexOutOfBoundsException. styleable_y is created the same way
     * but is a distinct object, so == between the two is false while Arrays.equals returns true.
     */
    public final static int[] styleable_d =
        new int[0];
    /**
     * Six entries, positions 0 to 5. Five of its values also occur in styleable_a, but elsewhere:
     * 0x7f0401f8 is element 3 here and element 13 there. A position counted for one of these
     * arrays therefore cannot be reused on the other.
     */
    public final static int[] styleable_e =
        new int[] { 0x7f040044,0x7f04004b,0x7f0400de,0x7f0401f8,0x7f0403dd,0x7f040465 };
    public final static int[] styleable_f =
        new int[] { 0x7f04019d,0x7f04021e };
    /**
     * Values below 0x7f000000 and values starting 0x7f04 are mixed here. As Java ints both kinds
     * are positive and the smaller comes first, so the eight entries (positions 0 to 7) ascend
     * numerically.
     */
    public final static int[] styleable_g =
        new int[] { 0x10100f2,0x7f040080,0x7f040083,0x7f04029d,0x7f04029e,0x7f04031e,0x7f0403a8,0x7f0403ae };
    /**
     * Same six values in the same order as styleable_R6, yet a separate object. Arrays.equals on
     * the pair returns true, == returns false, and an element changed in one stays unchanged in
     * the other.
     */
    public final static int[] styleable_h =
        new int[] { 0x101011c,0x1010194,0x1010195,0x1010196,0x101030c,0x101030d };
    public final static int[] styleable_i =
        new int[] { 0x10100d0,0x1010199 };
    /**
     * Four entries. Its first value, 0x1010199, is also position 1 of styleable_i and the only
     * entry of styleable_S6.
     */
    public final static int[] styleable_j =
        new int[] { 0x1010199,0x1010449,0x101044a,0x101044b };
    /**
     * Eight entries, positions 0 to 7. The first three lie below 0x7f000000, so the first 0x7f04
     * value, 0x7f040181, is at position 3.
     */
    public final static int[] styleable_k =
        new int[] { 0x10100d4,0x101048f,0x1010540,0x7f040181,0x7f04019e,0x7f040293,
        0x7f040294,0x7f0403ce };
    public final static int[] styleable_t =
        new int[] { 0x7f0403c5,0x7f0403c6,0x7f0403ca,0x7f0403cb };
    public final static int[] styleable_u =
        new int[] { 0x7f040290,0x7f040291,0x7f040292 };
    /**
     * Empty like styleable_d: no position is valid and loops over it run zero times.
     */
    public final static int[] styleable_y =
        new int[0];
    public final static int[] styleable_z =
        new int[] { 0x1010119,0x7f0403bc,0x7f040455,0x7f040456 };
    /**
     * Four entries. Its first, 0x1010142, appears at position 2 of styleable_U6.
     */
    public final static int[] styleable_A =
        new int[] { 0x1010142,0x7f040451,0x7f040452,0x7f040453 };
    /**
     * Seven entries, all below 0x7f000000 and ascending, from 0x1010034 at position 0 to 0x1010393
     * at position 6.
     */
    public final static int[] styleable_B =
        new int[] { 0x1010034,0x101016d,0x101016e,0x101016f,0x1010170,0x1010392,0x1010393 };
    /**
     * Twenty-two entries, positions 0 to 21. Its last four values (0x7f0401e1, 0x7f0401ea,
     * 0x7f04040e, 0x7f04043f) also end styleable_B7, where they sit at positions 12 to 15 instead
     * of 18 to 21.
     */
    public final static int[] styleable_C =
        new int[] { 0x1010034,0x7f04003e,0x7f04003f,0x7f040040,0x7f040041,0x7f040042,0x7f04016c,0x7f04016d,0x7f04016e,0x7f04016f,0x7f040171,0x7f040172,0x7f040173,0x7f040174,0x7f040185,0x7f0401bd,0x7f0401e1,0x7f0401ea,0x7f04024b,0x7f040296,0x7f04040e,0x7f04043f };
    /**
     * At 127 entries this is the longest array here, so every position constant in the class, at
     * most 66, lands inside it; that alone does not make a constant correct for it. Positions 0
     * and 1 hold the two values below 0x7f000000. From position 2 the 0x7f04 values climb
     * 0x7f040000, 0x7f040001 and onward, skipping 0x7f04000d, which appears in styleable_Z4
     * instead.
     */
    public final static int[] styleable_D =
        new int[] { 0x1010057,0x10100ae,0x7f040000,0x7f040001,0x7f040002,0x7f040003,0x7f040004,0x7f040005,0x7f040006,0x7f040007,0x7f040008,0x7f040009,0x7f04000a,0x7f04000b,0x7f04000c,0x7f04000e,0x7f04000f,0x7f040010,0x7f040011,0x7f040012,0x7f040013,0x7f040014,0x7f040015,0x7f040016,0x7f040017,0x7f040018,0x7f040019,0x7f04001a,0x7f04001b,0x7f04001c,0x7f04001d,0x7f04001e,0x7f04001f,0x7f040020,0x7f040024,0x7f040029,0x7f04002a,0x7f04002b,0x7f04002c,0x7f04003d,0x7f040065,0x7f040078,0x7f040079,0x7f04007a,0x7f04007b,0x7f04007c,0x7f040089,0x7f04008a,0x7f0400af,0x7f0400ba,0x7f0400eb,0x7f0400ec,0x7f0400ed,0x7f0400ef,0x7f0400f0,0x7f0400f1,0x7f0400f2,0x7f040104,0x7f040106,0x7f040111,0x7f04012b,0x7f040156,0x7f04015b,0x7f04015c,0x7f040162,0x7f040167,0x7f040178,0x7f040179,0x7f04017d,0x7f04017e,0x7f040180,0x7f040205,0x7f040216,0x7f040299,0x7f04029a,0x7f04029b,0x7f04029c,0x7f04029f,0x7f0402a0,0x7f0402a1,0x7f0402a2,0x7f0402a3,0x7f0402a4,0x7f0402a5,0x7f0402a6,0x7f0402a7,0x7f04033e,0x7f04033f,0x7f040340,0x7f040354,0x7f040356,0x7f04036f,0x7f040371,0x7f040372,0x7f040373,0x7f040388,0x7f04038b,0x7f04038d,0x7f04038e,0x7f0403b9,0x7f0403ba,0x7f0403ea,0x7f040425,0x7f040427,0x7f040428,0x7f040429,0x7f04042b,0x7f04042c,0x7f04042d,0x7f04042e,0x7f040434,0x7f040435,0x7f040468,0x7f040469,0x7f04046b,0x7f04046c,0x7f04049b,0x7f0404a5,0x7f0404a6,0x7f0404a7,0x7f0404a8,0x7f0404a9,0x7f0404aa,0x7f0404ab,0x7f0404ac,0x7f0404ad,0x7f0404ae };
    public final static int[] styleable_E =
        new int[] { 0x7f040045,0x7f04004f,0x7f040050,0x7f040052,0x7f040053,0x7f040054,0x7f040207,0x7f040208,0x7f0402e0,0x7f04032a,0x7f040499,0x7f04049a };
    public final static int[] styleable_R =
        new int[] { 0x1010139,0x7f0401fd,0x7f040219,0x7f0402ed,0x7f04039e,0x7f0403a0,0x7f040474,0x7f040477,0x7f04047c };
    public final static int[] styleable_S =
        new int[] { 0x7f04004d,0x7f040181,0x7f0401af,0x7f0401b0,0x7f0401b1,0x7f0401b2,0x7f0401b3,0x7f0401b4,0x7f0401b5,0x7f040200,0x7f0402e9,0x7f040322,0x7f040337,0x7f040339,0x7f04033a,0x7f040379 };
    public final static int[] styleable_j0 =
        new int[] { 0x1010140,0x7f04022a };
    /**
     * Twenty-two entries. Positions 13 to 19 hold all seven values of styleable_T2 in the same
     * order, so position p there matches position p + 13 here. For example, T2 position 3,
     * 0x7f040337, is position 16 in this array.
     */
    public final static int[] styleable_k0 =
        new int[] { 0x101011f,0x1010120,0x1010440,0x7f04004d,0x7f04005b,0x7f04005c,0x7f04005d,0x7f04005e,0x7f04005f,0x7f040061,0x7f040062,0x7f040063,0x7f0401f2,0x7f0402af,0x7f0402b0,0x7f0402b1,0x7f040337,0x7f040339,0x7f04033a,0x7f04033d,0x7f040391,0x7f040399 };
    public final static int[] styleable_G0 =
        new int[] { 0x7f040030 };
    public final static int[] styleable_H0 =
        new int[] { 0x7f04036e,0x7f04039c };
    /**
     * Thirteen entries. Positions 8 to 12 hold 0x7f040122, 0x7f040123, 0x7f040125, 0x7f040126 and
     * 0x7f040128. Those are five of the seven consecutive values opening styleable_s6, which also
     * has 0x7f040124 and 0x7f040127, so the same values sit at different positions in the two
     * arrays.
     */
    public final static int[] styleable_I0 =
        new int[] { 0x101013f,0x1010140,0x7f0400a1,0x7f0400a2,0x7f0400a3,0x7f0400a5,0x7f0400a6,0x7f0400a7,0x7f040122,0x7f040123,0x7f040125,0x7f040126,0x7f040128 };
    public final static int[] styleable_K0 =
        new int[] { 0x1010108,0x7f0400ac,0x7f0400ad,0x7f0400ae };
    /**
     * Forty-two entries, positions 0 to 41. Seven values below 0x7f000000 come first, putting the
     * first 0x7f04 value, 0x7f0400b2, at position 7.
     */
    public final static int[] styleable_L0 =
        new int[] { 0x1010034,0x1010095,0x1010098,0x10100ab,0x101011f,0x101014f,0x10101e5,0x7f0400b2,0x7f0400b3,0x7f0400b7,0x7f0400b8,0x7f0400bb,0x7f0400bc,0x7f0400bd,0x7f0400bf,0x7f0400c0,0x7f0400c1,0x7f0400c2,0x7f0400c3,0x7f0400c4,0x7f0400c5,0x7f0400ca,0x7f0400cb,0x7f0400cc,0x7f0400ce,0x7f0400d7,0x7f0400d8,0x7f0400d9,0x7f0400da,0x7f0400db,0x7f0400dc,0x7f0400dd,0x7f040191,0x7f0401fe,0x7f04020b,0x7f040210,0x7f04037b,0x7f040391,0x7f040399,0x7f0403a3,0x7f040436,0x7f040440 };
    /**
     * Seven entries. 0x7f04038f and 0x7f0403b1 are positions 4 and 6 here but positions 1 and 2 in
     * styleable_L3.
     */
    public final static int[] styleable_B1 =
        new int[] { 0x7f0400b1,0x7f0400c6,0x7f0400c7,0x7f0400c8,0x7f04038f,0x7f0403af,0x7f0403b1 };
    public final static int[] styleable_J1 =
        new int[] { 0x7f04021a,0x7f04021c,0x7f04021d };
    public final static int[] styleable_K1 =
        new int[] { 0x7f0400d3,0x7f0400d6 };
    public final static int[] styleable_N1 =
        new int[] { 0x7f0400d4,0x7f0402ce,0x7f040390 };
    public final static int[] styleable_R1 =
        new int[] { 0x7f0400e2,0x7f0400e3,0x7f0400e4,0x7f040129,0x7f0401a0,0x7f0401a1,0x7f0401a2,0x7f0401a3,0x7f0401a4,0x7f0401a5,0x7f0401a6,0x7f0401a7,0x7f0401ae,0x7f0401ec,0x7f0402e3,0x7f040383,0x7f040385,0x7f0403cf,0x7f040457,0x7f040459,0x7f04045a,0x7f040461,0x7f040464,0x7f040467 };
    public final static int[] styleable_S1 =
        new int[] { 0x7f040258,0x7f040259 };
    public final static int[] styleable_T1 =
        new int[] { 0x10101a5,0x101031f,0x1010647,0x7f040031,0x7f040247 };
    /**
     * Four entries. Its first three values are positions 0, 1 and 5 of styleable_u4, while the
     * fourth, 0x7f04008c, appears in neither styleable_u4 nor styleable_H4.
     */
    public final static int[] styleable_U1 =
        new int[] { 0x1010107,0x7f04007d,0x7f04008b,0x7f04008c };
    public final static int[] styleable_V1 =
        new int[] { 0x10100c4,0x10100d0,0x10100dc,0x10100f4,0x10100f5,0x10100f7,0x10100f8,0x10100f9,0x10100fa,0x101011f,0x1010120,0x101013f,0x1010140,0x101031f,0x1010320,0x1010321,0x1010322,0x1010323,0x1010324,0x1010325,0x1010326,0x1010327,0x1010328,0x10103b5,0x10103b6,0x10103fa,0x1010440,0x7f040035,0x7f040056,0x7f040057,0x7f040058,0x7f0400aa,0x7f040118,0x7f04016b,0x7f0401cd,0x7f0401ce,0x7f0401cf,0x7f0401d0,0x7f0401d1,0x7f0401d2,0x7f0401d3,0x7f0401d4,0x7f0401d5,0x7f0401d6,0x7f0401d7,0x7f0401d8,0x7f0401d9,0x7f0401db,0x7f0401dc,0x7f0401dd,0x7f0401de,0x7f0401df,0x7f04025a,0x7f04025b,0x7f04025c,0x7f04025d,0x7f04025e,0x7f04025f,0x7f040260,0x7f040261,0x7f040262,0x7f040263,0x7f040264,0x7f040265,0x7f040266,0x7f040267,0x7f040268,0x7f040269,0x7f04026a,0x7f04026b,0x7f04026c,0x7f04026d,0x7f04026e,0x7f04026f,0x7f040270,0x7f040271,0x7f040272,0x7f040273,0x7f040274,0x7f040275,0x7f040276,0x7f040277,0x7f040278,0x7f040279,0x7f04027a,0x7f04027b,0x7f04027c,0x7f04027d,0x7f04027e,0x7f04027f,0x7f040280,0x7f040281,0x7f040282,0x7f040283,0x7f040285,0x7f040286,0x7f040287,0x7f040288,0x7f040289,0x7f04028a,0x7f04028b,0x7f04028c,0x7f040318,0x7f040319,0x7f040346,0x7f04034e,0x7f040480,0x7f040482,0x7f04049c };
    public final static int[] styleable_W1 =
        new int[] { 0x10100c4,0x10100d5,0x10100d6,0x10100d7,0x10100d8,0x10100d9,0x10100dc,0x101011f,0x1010120,0x101013f,0x1010140,0x10103b3,0x10103b4,0x1010440,0x7f040056,0x7f040057,0x7f040058,0x7f0400aa,0x7f040115,0x7f040118,0x7f0401cd,0x7f0401ce,0x7f0401cf,0x7f0401d0,0x7f0401d1,0x7f0401d2,0x7f0401d3,0x7f0401d4,0x7f0401d5,0x7f0401d6,0x7f0401d7,0x7f0401d8,0x7f0401d9,0x7f0401db,0x7f0401dc,0x7f0401dd,0x7f0401de,0x7f0401df,0x7f040252,0x7f04025a,0x7f04025b,0x7f04025c,0x7f04025d,0x7f04025e,0x7f04025f,0x7f040260,0x7f040261,0x7f040262,0x7f040263,0x7f040264,0x7f040265,0x7f040266,0x7f040267,0x7f040268,0x7f040269,0x7f04026a,0x7f04026b,0x7f04026c,0x7f04026d,0x7f04026e,0x7f04026f,0x7f040270,0x7f040271,0x7f040272,0x7f040273,0x7f040274,0x7f040275,0x7f040276,0x7f040277,0x7f040278,0x7f040279,0x7f04027a,0x7f04027b,0x7f04027c,0x7f04027d,0x7f04027e,0x7f04027f,0x7f040280,0x7f040281,0x7f040282,0x7f040283,0x7f040285,0x7f040286,0x7f040287,0x7f040288,0x7f040289,0x7f04028a,0x7f04028b,0x7f04028c,0x7f04028f };
    public final static int[] styleable_X1 =
        new int[] { 0x7f04011a,0x7f040352 };
    /**
     * 111 entries, close to styleable_V1 but not aligned with it. 0x10101b5 and 0x10101b6 follow
     * 0x1010140 here, 0x7f040155 is added, and 0x7f04049c, the last entry of styleable_V1, is
     * absent. Because of the early insertion, 0x101031f is position 13 in styleable_V1 but
     * position 15 here.
     */
    public final static int[] styleable_Y1 =
        new int[] { 0x10100c4,0x10100d0,0x10100dc,0x10100f4,0x10100f5,0x10100f7,0x10100f8,0x10100f9,0x10100fa,0x101011f,0x1010120,0x101013f,0x1010140,0x10101b5,0x10101b6,0x101031f,0x1010320,0x1010321,0x1010322,0x1010323,0x1010324,0x1010325,0x1010326,0x1010327,0x1010328,0x10103b5,0x10103b6,0x10103fa,0x1010440,0x7f040035,0x7f040056,0x7f040057,0x7f040058,0x7f0400aa,0x7f040118,0x7f040155,0x7f04016b,0x7f0401cd,0x7f0401ce,0x7f0401cf,0x7f0401d0,0x7f0401d1,0x7f0401d2,0x7f0401d3,0x7f0401d4,0x7f0401d5,0x7f0401d6,0x7f0401d7,0x7f0401d8,0x7f0401d9,0x7f0401db,0x7f0401dc,0x7f0401dd,0x7f0401de,0x7f0401df,0x7f04025a,0x7f04025b,0x7f04025c,0x7f04025d,0x7f04025e,0x7f04025f,0x7f040260,0x7f040261,0x7f040262,0x7f040263,0x7f040264,0x7f040265,0x7f040266,0x7f040267,0x7f040268,0x7f040269,0x7f04026a,0x7f04026b,0x7f04026c,0x7f04026d,0x7f04026e,0x7f04026f,0x7f040270,0x7f040271,0x7f040272,0x7f040273,0x7f040274,0x7f040275,0x7f040276,0x7f040277,0x7f040278,0x7f040279,0x7f04027a,0x7f04027b,0x7f04027c,0x7f04027d,0x7f04027e,0x7f04027f,0x7f040280,0x7f040281,0x7f040282,0x7f040283,0x7f040285,0x7f040286,0x7f040287,0x7f040288,0x7f040289,0x7f04028a,0x7f04028b,0x7f04028c,0x7f040318,0x7f040319,0x7f040346,0x7f04034e,0x7f040480,0x7f040482 };
    public final static int[] styleable_Z1 =
        new int[] { 0x7f040246,0x7f0403cd };
    /**
     * Seven entries. Its first, 0x10100b3, is the sole entry of styleable_b, and positions 1 to 3
     * hold the consecutive 0x7f040255 to 0x7f040257.
     */
    public final static int[] styleable_a2 =
        new int[] { 0x10100b3,0x7f040255,0x7f040256,0x7f040257,0x7f040284,0x7f04028d,0x7f04028e };
    public final static int[] styleable_b2 =
        new int[] { 0x7f04003c,0x7f040141,0x7f040142,0x7f040143,0x7f040144,0x7f040145,0x7f040146,0x7f040148,0x7f040149 };
    public final static int[] styleable_c2 =
        new int[] { 0x7f04003a,0x7f04003b,0x7f040055,0x7f0400ea,0x7f040170,0x7f0401f1,0x7f0403b8,0x7f040442 };
    /**
     * Single entry 0x7f040181, readable only at position 0. The same id is position 12 of
     * styleable_a and position 3 of styleable_k.
     */
    public final static int[] styleable_d2 =
        new int[] { 0x7f040181 };
    public final static int[] styleable_e2 =
        new int[] { 0x7f0400e1,0x7f040181,0x7f0401a8,0x7f0401fe,0x7f0403a3,0x7f0403a9 };
    /**
     * Two entries. Position 0 equals 0x7f040059, the only entry of styleable_D2.
     */
    public final static int[] styleable_k2 =
        new int[] { 0x7f040059,0x7f04005a };
    public final static int[] styleable_n2 =
        new int[] { 0x101000e,0x7f04004d,0x7f04004e,0x7f040064,0x7f040181,0x7f040191,0x7f0401b6,0x7f0401b7,0x7f0401fe,0x7f040209,0x7f0402e2,0x7f040366,0x7f04037b,0x7f040391,0x7f040399,0x7f0403a3,0x7f040492 };
    public final static int[] styleable_D2 =
        new int[] { 0x7f040059 };
    public final static int[] styleable_F2 =
        new int[] { 0x7f04023b,0x7f040297 };
    /**
     * Seven consecutive values, so position p holds 0x7f0401e2 + p for p from 0 to 6. Worked:
     * position 4 holds 0x7f0401e6.
     */
    public final static int[] styleable_I2 =
        new int[] { 0x7f0401e2,0x7f0401e3,0x7f0401e4,0x7f0401e5,0x7f0401e6,0x7f0401e7,0x7f0401e8 };
    public final static int[] styleable_J2 =
        new int[] { 0x1010532,0x1010533,0x101053f,0x101056f,0x1010570,0x7f0401e0,0x7f0401e9,0x7f0401ea,0x7f0401eb,0x7f040487 };
    public final static int[] styleable_K2 =
        new int[] { 0x1010109,0x1010200,0x7f0401ed };
    /**
     * Three entries. styleable_P2 is this array with the middle value 0x10100d0 taken out, so
     * 0x10100d1 is position 2 here but position 1 there.
     */
    public final static int[] styleable_O2 =
        new int[] { 0x1010003,0x10100d0,0x10100d1 };
    public final static int[] styleable_P2 =
        new int[] { 0x1010003,0x10100d1 };
    public final static int[] styleable_Q2 =
        new int[] { 0x101019d,0x101019e,0x10101a1,0x10101a2,0x10101a3,0x10101a4,0x1010201,0x101020b,0x1010510,0x1010511,0x1010512,0x1010513 };
    public final static int[] styleable_R2 =
        new int[] { 0x10101a5,0x1010514 };
    public final static int[] styleable_S2 =
        new int[] { 0x7f040033,0x7f040077,0x7f04012a,0x7f04013e,0x7f040335,0x7f04037c,0x7f04037d,0x7f04037e,0x7f04049e };
    public final static int[] styleable_T2 =
        new int[] { 0x7f0402af,0x7f0402b0,0x7f0402b1,0x7f040337,0x7f040339,0x7f04033a,0x7f04033d };
    public final static int[] styleable_X2 =
        new int[] { 0x101031f,0x1010320,0x1010321,0x1010322,0x1010323,0x1010324,0x1010325,0x1010326,0x1010327,0x1010328,0x10103fa,0x1010440,0x7f040140,0x7f0401f0,0x7f040318,0x7f04031a,0x7f040480,0x7f040482 };
    public final static int[] styleable_Y2 =
        new int[] { 0x101031f,0x1010322,0x1010323,0x1010324,0x1010325,0x1010326,0x1010327,0x1010328,0x10103fa,0x1010440,0x7f040140,0x7f0401f0,0x7f040318,0x7f04031a,0x7f040480,0x7f040482,0x7f0404a0,0x7f0404a1,0x7f0404a2,0x7f0404a3 };
    public final static int[] styleable_Z2 =
        new int[] { 0x7f040140,0x7f04016b,0x7f0401f0,0x7f040244,0x7f04031a,0x7f040346,0x7f040348,0x7f040349,0x7f04034a,0x7f04034b,0x7f0403b2,0x7f040480 };
    /**
     * Shares its first sixteen entries, positions 0 to 15, with styleable_Y2. It then ends with
     * 0x7f04049f to 0x7f0404a2, where styleable_Y2 ends with 0x7f0404a0 to 0x7f0404a3. The shared
     * tail values thus sit one position later here: 0x7f0404a0 is position 17 here and 16 in
     * styleable_Y2.
     */
    public final static int[] styleable_a3 =
        new int[] { 0x101031f,0x1010322,0x1010323,0x1010324,0x1010325,0x1010326,0x1010327,0x1010328,0x10103fa,0x1010440,0x7f040140,0x7f0401f0,0x7f040318,0x7f04031a,0x7f040480,0x7f040482,0x7f04049f,0x7f0404a0,0x7f0404a1,0x7f0404a2 };
    public final static int[] styleable_b3 =
        new int[] { 0x7f0401f0,0x7f04031a,0x7f04031b,0x7f04031c,0x7f04032c,0x7f04032e,0x7f04032f,0x7f040484,0x7f040485,0x7f040486 };
    /**
     * Sixty-seven entries, so the largest position constant, 66, reads its last element,
     * 0x7f0402f1. The climbing run from 0x7f04025a to 0x7f04028c skips 0x7f040279 and 0x7f040284.
     * Counting positions from run arithmetic alone goes wrong after each skip.
     */
    public final static int[] styleable_c3 =
        new int[] { 0x10100c4,0x10100f4,0x10100f5,0x10100f7,0x10100f8,0x10100f9,0x10100fa,0x10103b5,0x10103b6,0x7f040056,0x7f040057,0x7f040058,0x7f0400aa,0x7f040118,0x7f04025a,0x7f04025b,0x7f04025c,0x7f04025d,0x7f04025e,0x7f04025f,0x7f040260,0x7f040261,0x7f040262,0x7f040263,0x7f040264,0x7f040265,0x7f040266,0x7f040267,0x7f040268,0x7f040269,0x7f04026a,0x7f04026b,0x7f04026c,0x7f04026d,0x7f04026e,0x7f04026f,0x7f040270,0x7f040271,0x7f040272,0x7f040273,0x7f040274,0x7f040275,0x7f040276,0x7f040277,0x7f040278,0x7f04027a,0x7f04027b,0x7f04027c,0x7f04027d,0x7f04027e,0x7f04027f,0x7f040280,0x7f040281,0x7f040282,0x7f040283,0x7f040285,0x7f040286,0x7f040287,0x7f040288,0x7f040289,0x7f04028a,0x7f04028b,0x7f04028c,0x7f0402e1,0x7f0402e6,0x7f0402ec,0x7f0402f1 };
    public final static int[] styleable_d3 =
        new int[] { 0x10100af,0x10100c4,0x1010126,0x1010127,0x1010128,0x7f040160,0x7f040165,0x7f0402e7,0x7f0403a1 };
    public final static int[] styleable_e3 =
        new int[] { 0x10100b3,0x10100f4,0x10100f5,0x1010181 };
    public final static int[] styleable_f3 =
        new int[] { 0x7f040217,0x7f04021b };
    public final static int[] styleable_g3 =
        new int[] { 0x10102ac,0x10102ad };
    /**
     * Four consecutive values, so position p holds 0x7f040046 + p for p from 0 to 3.
     */
    public final static int[] styleable_h3 =
        new int[] { 0x7f040046,0x7f040047,0x7f040048,0x7f040049 };
    /**
     * Six consecutive values: position p holds 0x7f0402b2 + p, ending at 0x7f0402b7 at position 5.
     */
    public final static int[] styleable_i3 =
        new int[] { 0x7f0402b2,0x7f0402b3,0x7f0402b4,0x7f0402b5,0x7f0402b6,0x7f0402b7 };
    public final static int[] styleable_j3 =
        new int[] { 0x1010220,0x101048c,0x7f0403aa,0x7f0403ab,0x7f0403ac,0x7f0403ad };
    public final static int[] styleable_q3 =
        new int[] { 0x10100d4,0x10101b7,0x10101b8,0x10101b9,0x10101ba,0x10101e5,0x7f04004d,0x7f04004e,0x7f040132,0x7f040181,0x7f04020a,0x7f04020c,0x7f04020d,0x7f04020e,0x7f040211,0x7f040212,0x7f04037b,0x7f040391,0x7f040399,0x7f0403d1,0x7f0403d2,0x7f040466 };
    public final static int[] styleable_L3 =
        new int[] { 0x7f0400b0,0x7f04038f,0x7f0403b1 };
    public final static int[] styleable_P3 =
        new int[] { 0x101020d,0x7f04014a,0x7f04014b,0x7f04014c,0x7f04014d,0x7f040329,0x7f040370,0x7f0404af,0x7f0404b0,0x7f0404b1 };
    public final static int[] styleable_Y3 =
        new int[] { 0x10101b7,0x10101b8,0x10101b9,0x10101ba,0x7f040228,0x7f040234,0x7f040235,0x7f04023c,0x7f04023d,0x7f040241 };
    public final static int[] styleable_j4 =
        new int[] { 0x10101e5,0x7f0400a4,0x7f0400b2,0x7f0400b4,0x7f0400b5,0x7f0400b6,0x7f0400b7,0x7f04037b,0x7f040391,0x7f040399,0x7f0403c7,0x7f0403d1,0x7f0403d2 };
    public final static int[] styleable_u4 =
        new int[] { 0x1010107,0x7f04007d,0x7f04007f,0x7f040081,0x7f040082,0x7f04008b,0x7f0400a9,0x7f0400b9,0x7f040194,0x7f04019a,0x7f040493 };
    public final static int[] styleable_F4 =
        new int[] { 0x7f0403c8,0x7f0403c9 };
    public final static int[] styleable_G4 =
        new int[] { 0x7f040161,0x7f040163,0x7f040164,0x7f040166,0x7f04024c };
    /**
     * Two entries, both also in styleable_u4: 0x7f04008b at its position 5 and 0x7f040493 at its
     * position 10.
     */
    public final static int[] styleable_H4 =
        new int[] { 0x7f04008b,0x7f040493 };
    /**
     * The pair 0x7f040391, 0x7f040399 appears side by side in other arrays too, for example at
     * positions 20 and 21 of styleable_k0 and 8 and 9 of styleable_E6.
     */
    public final static int[] styleable_K4 =
        new int[] { 0x7f040391,0x7f040399 };
    public final static int[] styleable_N4 =
        new int[] { 0x7f040445,0x7f040446,0x7f040447,0x7f040478,0x7f040479,0x7f04047a };
    /**
     * Three entries. Only position 0 differs from styleable_S4 (0x10104b6 here, 0x1010034 there);
     * positions 1 and 2 match.
     */
    public final static int[] styleable_O4 =
        new int[] { 0x10104b6,0x101057f,0x7f040296 };
    public final static int[] styleable_S4 =
        new int[] { 0x1010034,0x101057f,0x7f040296 };
    public final static int[] styleable_W4 =
        new int[] { 0x7f0400d5,0x7f040245 };
    public final static int[] styleable_X4 =
        new int[] { 0x7f0402aa,0x7f0402ac,0x7f040322,0x7f0403da,0x7f040458 };
    public final static int[] styleable_Y4 =
        new int[] { 0x101000e,0x10100d0,0x1010194,0x10101de,0x10101df,0x10101e0 };
    public final static int[] styleable_Z4 =
        new int[] { 0x1010002,0x101000e,0x10100d0,0x1010106,0x1010194,0x10101de,0x10101df,0x10101e1,0x10101e2,0x10101e3,0x10101e4,0x10101e5,0x101026f,0x7f04000d,0x7f040021,0x7f040023,0x7f040032,0x7f04011b,0x7f040211,0x7f040212,0x7f04032b,0x7f04039f,0x7f04046e };
    public final static int[] styleable_a5 =
        new int[] { 0x10100ae,0x101012c,0x101012d,0x101012e,0x101012f,0x1010130,0x1010131,0x7f040365,0x7f0403d3 };
    /**
     * Six consecutive values: position p holds 0x7f0402f2 + p, for p from 0 to 5.
     */
    public final static int[] styleable_b5 =
        new int[] { 0x7f0402f2,0x7f0402f3,0x7f0402f4,0x7f0402f5,0x7f0402f6,0x7f0402f7 };
    public final static int[] styleable_c5 =
        new int[] { 0x7f040035,0x7f04016b,0x7f040317,0x7f040319,0x7f040346,0x7f040480 };
    public final static int[] styleable_d5 =
        new int[] { 0x7f04032d,0x7f040330 };
    public final static int[] styleable_e5 =
        new int[] { 0x7f040038,0x7f04013f,0x7f040252,0x7f0402f8,0x7f040318,0x7f0403a4 };
    public final static int[] styleable_f5 =
        new int[] { 0x7f04014e,0x7f040253 };
    /**
     * Three consecutive values: 0x7f04040b, 0x7f04040c and 0x7f04040d at positions 0 to 2.
     */
    public final static int[] styleable_g5 =
        new int[] { 0x7f04040b,0x7f04040c,0x7f04040d };
    public final static int[] styleable_h5 =
        new int[] { 0x1010155,0x1010159,0x10101a5,0x7f0402ae,0x7f040391 };
    public final static int[] styleable_i5 =
        new int[] { 0x7f04004d,0x7f040181,0x7f040226,0x7f040227,0x7f04022c,0x7f04022d,0x7f040231,0x7f040232,0x7f040233,0x7f04023f,0x7f040240,0x7f040241,0x7f04024a,0x7f0402e8 };
    public final static int[] styleable_j5 =
        new int[] { 0x7f0401f7,0x7f04022f,0x7f0402ea,0x7f040337,0x7f04033d };
    /**
     * Thirty-five entries, positions 0 to 34. Four values below 0x7f000000 come first, so the
     * first 0x7f04 value, 0x7f040067, is at position 4.
     */
    public final static int[] styleable_k5 =
        new int[] { 0x10100b3,0x10100d4,0x10100dd,0x101011f,0x7f040067,0x7f040163,0x7f040164,0x7f040176,0x7f040181,0x7f0401f7,0x7f040227,0x7f040229,0x7f04022b,0x7f04022c,0x7f04022d,0x7f04022e,0x7f040233,0x7f040234,0x7f040235,0x7f040236,0x7f040237,0x7f040238,0x7f040239,0x7f04023a,0x7f04023e,0x7f040241,0x7f040242,0x7f0402e8,0x7f040391,0x7f040399,0x7f0403d4,0x7f0403d5,0x7f0403d6,0x7f0403d7,0x7f04046f };
    public final static int[] styleable_S5 =
        new int[] { 0x7f0400d2,0x7f04040a };
    public final static int[] styleable_T5 =
        new int[] { 0x7f040168,0x7f040169,0x7f04016a,0x7f040295,0x7f0402dd,0x7f0402e5,0x7f04031d,0x7f040327,0x7f040331,0x7f040470,0x7f040471,0x7f040472 };
    public final static int[] styleable_U5 =
        new int[] { 0x1010176,0x10102c9,0x7f040334 };
    public final static int[] styleable_V5 =
        new int[] { 0x7f0403c4 };
    public final static int[] styleable_W5 =
        new int[] { 0x10100dc,0x101031f,0x7f040279,0x7f040318,0x7f04049c };
    public final static int[] styleable_X5 =
        new int[] { 0x7f0402ce };
    public final static int[] styleable_Z5 =
        new int[] { 0x7f0402ee,0x7f040498 };
    public final static int[] styleable_a6 =
        new int[] { 0x7f040336,0x7f04033c };
    public final static int[] styleable_b6 =
        new int[] { 0x10100c4,0x10100eb,0x10100f1,0x7f0401b8,0x7f0401b9,0x7f0401ba,0x7f0401bb,0x7f0401bc,0x7f040254,0x7f04037a,0x7f0403b7,0x7f0403bd };
    public final static int[] styleable_c6 =
        new int[] { 0x7f040220 };
    public final static int[] styleable_e6 =
        new int[] { 0x7f040060 };
    public final static int[] styleable_g6 =
        new int[] { 0x10100da,0x101011f,0x1010220,0x1010264,0x7f0400d7,0x7f040114,0x7f04014f,0x7f0401f3,0x7f040213,0x7f040251,0x7f04036c,0x7f04036d,0x7f040386,0x7f040387,0x7f0403d8,0x7f0403e1,0x7f04049d };
    public final static int[] styleable_h6 =
        new int[] { 0x7f04012d,0x7f04012e,0x7f04012f,0x7f040130,0x7f040131,0x7f040133,0x7f040134,0x7f040135,0x7f040136,0x7f040137 };
    /**
     * Eleven entries. Positions 0 to 6 hold 0x7f040122 + p without a gap, and positions 7 to 10
     * hold 0x7f040391, 0x7f040399, 0x7f0403d1 and 0x7f0403d2.
     */
    public final static int[] styleable_s6 =
        new int[] { 0x7f040122,0x7f040123,0x7f040124,0x7f040125,0x7f040126,0x7f040127,0x7f040128,0x7f040391,0x7f040399,0x7f0403d1,0x7f0403d2 };
    public final static int[] styleable_C6 =
        new int[] { 0x101000e,0x1010024,0x1010146,0x10102de,0x10102df,0x7f0401f4,0x7f0401f5,0x7f040248,0x7f040249,0x7f040443,0x7f040444,0x7f040448,0x7f040449,0x7f04044a,0x7f04044e,0x7f04044f,0x7f040450,0x7f040454,0x7f040474,0x7f040475,0x7f040476,0x7f04047b };
    public final static int[] styleable_D6 =
        new int[] { 0x7f0403b4,0x7f0403b5,0x7f0403b6 };
    public final static int[] styleable_E6 =
        new int[] { 0x101011f,0x7f040022,0x7f040036,0x7f04004a,0x7f04004d,0x7f04004e,0x7f040181,0x7f0402de,0x7f040391,0x7f040399 };
    public final static int[] styleable_P6 =
        new int[] { 0x10100b2,0x1010176,0x101017b,0x1010262,0x7f040355 };
    public final static int[] styleable_Q6 =
        new int[] { 0x10100d0,0x7f040119 };
    public final static int[] styleable_R6 =
        new int[] { 0x101011c,0x1010194,0x1010195,0x1010196,0x101030c,0x101030d };
    public final static int[] styleable_S6 =
        new int[] { 0x1010199 };
    public final static int[] styleable_T6 =
        new int[] { 0x7f040150 };
    public final static int[] styleable_U6 =
        new int[] { 0x1010124,0x1010125,0x1010142,0x7f0403a7,0x7f0403bb,0x7f0403e6,0x7f0403e7,0x7f0403eb,0x7f04044b,0x7f04044c,0x7f04044d,0x7f040473,0x7f04047d,0x7f04047e };
    public final static int[] styleable_V6 =
        new int[] { 0x7f040493 };
    public final static int[] styleable_W6 =
        new int[] { 0x1010002,0x10100f2,0x101014f };
    /**
     * Twenty-six entries. For positions 0 to 21 the value is 0x7f0403ee + p, so position 21 holds
     * 0x7f040403. The run then skips: position 22 holds 0x7f040405, not 0x7f040404, and positions
     * 23 to 25 hold 0x7f040407 to 0x7f040409.
     */
    public final static int[] styleable_a7 =
        new int[] { 0x7f0403ee,0x7f0403ef,0x7f0403f0,0x7f0403f1,0x7f0403f2,0x7f0403f3,0x7f0403f4,0x7f0403f5,0x7f0403f6,0x7f0403f7,0x7f0403f8,0x7f0403f9,0x7f0403fa,0x7f0403fb,0x7f0403fc,0x7f0403fd,0x7f0403fe,0x7f0403ff,0x7f040400,0x7f040401,0x7f040402,0x7f040403,0x7f040405,0x7f040407,0x7f040408,0x7f040409 };
    public final static int[] styleable_B7 =
        new int[] { 0x1010095,0x1010096,0x1010097,0x1010098,0x101009a,0x101009b,0x1010161,0x1010162,0x1010163,0x1010164,0x10103ac,0x1010585,0x7f0401e1,0x7f0401ea,0x7f04040e,0x7f04043f };
    public final static int[] styleable_P7 =
        new int[] { 0x7f04043a };
    /**
     * Sixty-seven entries, positions 0 to 66. Seven values below 0x7f000000 lead, and position 66
     * holds 0x7f0403e0.
     */
    public final static int[] styleable_R7 =
        new int[] { 0x101000e,0x101009a,0x101011f,0x101013f,0x1010150,0x1010157,0x101015a,0x7f04006c,0x7f04006d,0x7f04006e,0x7f04006f,0x7f040070,0x7f040071,0x7f040072,0x7f040073,0x7f040074,0x7f040075,0x7f040076,0x7f040138,0x7f040139,0x7f04013a,0x7f04013b,0x7f04013c,0x7f04013d,0x7f040189,0x7f04018a,0x7f04018b,0x7f04018c,0x7f04018d,0x7f04018e,0x7f040195,0x7f040196,0x7f040197,0x7f040198,0x7f040199,0x7f04019b,0x7f04019c,0x7f04019f,0x7f0401f9,0x7f0401fa,0x7f0401fb,0x7f0401fc,0x7f040201,0x7f040202,0x7f040203,0x7f040204,0x7f040341,0x7f040342,0x7f040343,0x7f040344,0x7f040345,0x7f04034f,0x7f040350,0x7f040351,0x7f040362,0x7f040363,0x7f040364,0x7f040391,0x7f040399,0x7f0403bf,0x7f0403c0,0x7f0403c1,0x7f0403c2,0x7f0403c3,0x7f0403de,0x7f0403df,0x7f0403e0 };
    public final static int[] styleable_f9 =
        new int[] { 0x1010034,0x7f04018f,0x7f040190 };
    /**
     * Thirty entries. Positions 5 to 10 hold 0x7f04011c to 0x7f040121, the same six consecutive
     * values found at positions 3 to 8 of styleable_a, offset by two.
     */
    public final static int[] styleable_j9 =
        new int[] { 0x10100af,0x1010140,0x7f04007e,0x7f0400df,0x7f0400e0,0x7f04011c,0x7f04011d,0x7f04011e,0x7f04011f,0x7f040120,0x7f040121,0x7f0402a9,0x7f0402ab,0x7f0402df,0x7f0402e8,0x7f040320,0x7f040321,0x7f040355,0x7f0403d9,0x7f0403db,0x7f0403dc,0x7f040457,0x7f04045b,0x7f04045c,0x7f04045d,0x7f04045e,0x7f04045f,0x7f040460,0x7f040462,0x7f040463 };
    public final static int[] styleable_k9 =
        new int[] { 0x1010034,0x1010098,0x10100d5,0x10100f6,0x101013f,0x1010140,0x101014f,0x7f04004d };
    /**
     * Eleven entries, all below 0x7f000000. Positions 0 to 8 hold the consecutive 0x1010320 to
     * 0x1010328, followed by 0x10103fa and 0x1010440.
     */
    public final static int[] styleable_l9 =
        new int[] { 0x1010320,0x1010321,0x1010322,0x1010323,0x1010324,0x1010325,0x1010326,0x1010327,0x1010328,0x10103fa,0x1010440 };
    public final static int[] styleable_m9 =
        new int[] { 0x10100d0,0x7f040043,0x7f040116,0x7f040117,0x7f04017b,0x7f040253,0x7f040315,0x7f040346,0x7f0403be,0x7f04047f,0x7f040481 };
    public final static int[] styleable_n9 =
        new int[] { 0x7f040119,0x7f040375,0x7f040376,0x7f040377,0x7f040378 };
    public final static int[] styleable_o9 =
        new int[] { 0x1010000,0x10100da,0x7f040338,0x7f04033b,0x7f040441 };
    public final static int[] styleable_p9 =
        new int[] { 0x10100d4,0x7f04004d,0x7f04004e };
    /**
     * Single entry 0x10100c4, which is also position 0 of styleable_V1, styleable_W1, styleable_Y1
     * and styleable_c3.
     */
    public final static int[] styleable_q9 =
        new int[] { 0x10100c4 };
    /**
     * Three entries, all below 0x7f000000. 0x10100f2 at position 1 is also position 0 of
     * styleable_g and position 1 of styleable_W6.
     */
    public final static int[] styleable_r9 =
        new int[] { 0x10100d0,0x10100f2,0x10100f3 };
}
