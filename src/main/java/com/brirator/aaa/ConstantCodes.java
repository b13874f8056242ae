/*
 * Holds only compile-time constants: a run of int codes plus two groups of byte codes, with no
 * methods, no mutable state and no call order to respect. The ints count up by one from 0 through
 * 202 in declaration order and then jump to 254 and 255. The two byte groups run from 4 to 11 and
 * from 1 to 9, so several byte names share a value.
 */
package com.brirator.aaa;

/**
 * Every member is public static final and initialised with a literal, so the Java compiler copies
 * each value into the code that reads it; changing a number here has no effect on callers until
 * they are recompiled as well.
 */
public class ConstantCodes {

    /**
     * From here to codeUU2 each value is one more than the previous one, so the value equals the
     * constant's zero-based position in this list. For example, codeLa is 0, codeUA is 26 and
     * codeLa0 is 52. Inserting or removing a line in the middle would mean renumbering everything
     * after it.
     */
    public static final int codeLa = 0;
    public static final int codeLb = 1;
    public static final int codeLc = 2;
    public static final int codeLd = 3;
    public static final int codeLe = 4;
    public static final int codeLf = 5;
    public static final int codeLg = 6;
    public static final int codeLh = 7;
    public static final int codeLi = 8;
    public static final int codeLj = 9;
    public static final int codeLk = 10;
    public static final int codeLl = 11;
    public static final int codeLm = 12;
    public static final int codeLn = 13;
    public static final int codeLo = 14;
    public static final int codeLp = 15;
    public static final int codeLq = 16;
    public static final int codeLr = 17;
    public static final int codeLs = 18;
    public static final int codeLt = 19;
    public static final int codeLu = 20;
    public static final int codeLv = 21;
    public static final int codeLw = 22;
    public static final int codeLx = 23;
    public static final int codeLy = 24;
    public static final int codeLz = 25;

    /**
     * The run continues from the block above without a gap: these 26 names start at 26 and end at
     * 51 with codeUZ, so the numbered names begin at 52.
     */
    public static final int codeUA = 26;
    public static final int codeUB = 27;
    public static final int codeUC = 28;
    public static final int codeUD = 29;
    public static final int codeUE = 30;
    public static final int codeUF = 31;
    public static final int codeUG = 32;
    public static final int codeUH = 33;
    public static final int codeUI = 34;
    public static final int codeUJ = 35;
    public static final int codeUK = 36;
    public static final int codeUL = 37;
    public static final int codeUM = 38;
    public static final int codeUN = 39;
    public static final int codeUO = 40;
    public static final int codeUP = 41;
    public static final int codeUQ = 42;
    public static final int codeUR = 43;
    public static final int codeUS = 44;
    public static final int codeUT = 45;
    public static final int codeUU = 46;
    public static final int codeUV = 47;
    public static final int codeUW = 48;
    public static final int codeUX = 49;
    public static final int codeUY = 50;
    public static final int codeUZ = 51;
    /**
     * Names with a trailing digit keep the same one-step sequence, and each full set of 52 names
     * spans 52 values. The 0 set covers 52 through 103, and the 1 set, starting at codeLa1, covers
     * 104 through 155.
     */
    public static final int codeLa0 = 52;
    public static final int codeLb0 = 53;
    public static final int codeLc0 = 54;
    public static final int codeLd0 = 55;
    public static final int codeLe0 = 56;
    public static final int codeLf0 = 57;
    public static final int codeLg0 = 58;
    public static final int codeLh0 = 59;
    public static final int codeLi0 = 60;
    public static final int codeLj0 = 61;
    public static final int codeLk0 = 62;
    public static final int codeLl0 = 63;
    public static final int codeLm0 = 64;
    public static final int codeLn0 = 65;
    public static final int codeLo0 = 66;
    public static final int codeLp0 = 67;
    public static final int codeLq0 = 68;
    public static final int codeLr0 = 69;
    public static final int codeLs0 = 70;
    public static final int codeLt0 = 71;
    public static final int codeLu0 = 72;
    public static final int codeLv0 = 73;
    public static final int codeLw0 = 74;
    public static final int codeLx0 = 75;
    public static final int codeLy0 = 76;
    public static final int codeLz0 = 77;
    public static final int codeUA0 = 78;
    public static final int codeUB0 = 79;
    public static final int codeUC0 = 80;
    public static final int codeUD0 = 81;
    public static final int codeUE0 = 82;
    public static final int codeUF0 = 83;
    public static final int codeUG0 = 84;
    public static final int codeUH0 = 85;
    public static final int codeUI0 = 86;
    public static final int codeUJ0 = 87;
    public static final int codeUK0 = 88;
    public static final int codeUL0 = 89;
    public static final int codeUM0 = 90;
    public static final int codeUN0 = 91;
    public static final int codeUO0 = 92;
    public static final int codeUP0 = 93;
    public static final int codeUQ0 = 94;
    public static final int codeUR0 = 95;
    public static final int codeUS0 = 96;
    public static final int codeUT0 = 97;
    public static final int codeUU0 = 98;
    public static final int codeUV0 = 99;
    public static final int codeUW0 = 100;
    public static final int codeUX0 = 101;
    public static final int codeUY0 = 102;
    public static final int codeUZ0 = 103;
    public static final int codeLa1 = 104;
    public static final int codeLb1 = 105;
    public static final int codeLc1 = 106;
    public static final int codeLd1 = 107;
    public static final int codeLe1 = 108;
    public static final int codeLf1 = 109;
    public static final int codeLg1 = 110;
    public static final int codeLh1 = 111;
    public static final int codeLi1 = 112;
    public static final int codeLj1 = 113;
    public static final int codeLk1 = 114;
    public static final int codeLl1 = 115;
    public static final int codeLm1 = 116;
    public static final int codeLn1 = 117;
    public static final int codeLo1 = 118;
    public static final int codeLp1 = 119;
    public static final int codeLq1 = 120;
    public static final int codeLr1 = 121;
    public static final int codeLs1 = 122;
    public static final int codeLt1 = 123;
    public static final int codeLu1 = 124;
    public static final int codeLv1 = 125;
    public static final int codeLw1 = 126;
    public static final int codeLx1 = 127;
    public static final int codeLy1 = 128;
    public static final int codeLz1 = 129;
    public static final int codeUA1 = 130;
    public static final int codeUB1 = 131;
    public static final int codeUC1 = 132;
    public static final int codeUD1 = 133;
    public static final int codeUE1 = 134;
    public static final int codeUF1 = 135;
    public static final int codeUG1 = 136;
    public static final int codeUH1 = 137;
    public static final int codeUI1 = 138;
    public static final int codeUJ1 = 139;
    public static final int codeUK1 = 140;
    public static final int codeUL1 = 141;
    public static final int codeUM1 = 142;
    public static final int codeUN1 = 143;
    public static final int codeUO1 = 144;
    public static final int codeUP1 = 145;
    public static final int codeUQ1 = 146;
    public static final int codeUR1 = 147;
    public static final int codeUS1 = 148;
    public static final int codeUT1 = 149;
    public static final int codeUU1 = 150;
    public static final int codeUV1 = 151;
    public static final int codeUW1 = 152;
    public static final int codeUX1 = 153;
    public static final int codeUY1 = 154;
    public static final int codeUZ1 = 155;
    /**
     * The 2 set follows the sequence only from 156 up to codeUU2 at 202, which is 156 plus its
     * position 46 within the set; its last two names leave the sequence.
     */
    public static final int codeLa2 = 156;
    public static final int codeLb2 = 157;
    public static final int codeLc2 = 158;
    public static final int codeLd2 = 159;
    public static final int codeLe2 = 160;
    public static final int codeLf2 = 161;
    public static final int codeLg2 = 162;
    public static final int codeLh2 = 163;
    public static final int codeLi2 = 164;
    public static final int codeLj2 = 165;
    public static final int codeLk2 = 166;
    public static final int codeLl2 = 167;
    public static final int codeLm2 = 168;
    public static final int codeLn2 = 169;
    public static final int codeLo2 = 170;
    public static final int codeLp2 = 171;
    public static final int codeLq2 = 172;
    public static final int codeLr2 = 173;
    public static final int codeLs2 = 174;
    public static final int codeLt2 = 175;
    public static final int codeLu2 = 176;
    public static final int codeLv2 = 177;
    public static final int codeLw2 = 178;
    public static final int codeLx2 = 179;
    public static final int codeLy2 = 180;
    public static final int codeLz2 = 181;
    public static final int codeUA2 = 182;
    public static final int codeUB2 = 183;
    public static final int codeUC2 = 184;
    public static final int codeUD2 = 185;
    public static final int codeUE2 = 186;
    public static final int codeUF2 = 187;
    public static final int codeUG2 = 188;
    public static final int codeUH2 = 189;
    public static final int codeUI2 = 190;
    public static final int codeUJ2 = 191;
    public static final int codeUK2 = 192;
    public static final int codeUL2 = 193;
    public static final int codeUM2 = 194;
    public static final int codeUN2 = 195;
    public static final int codeUO2 = 196;
    public static final int codeUP2 = 197;
    public static final int codeUQ2 = 198;
    public static final int codeUR2 = 199;
    public static final int codeUS2 = 200;
    public static final int codeUT2 = 201;
    public static final int codeUU2 = 202;
    /**
     * codeUV2 and codeUW2 break the one-step rule: they take 254 and 255 instead of 203 and 204,
     * leaving 203 to 253 unassigned, so their values no longer equal their positions in the list.
     * All int values lie in 0 to 255 and fit an unsigned byte. Cast to byte, 254 and 255 become -2
     * and -1, so comparing them with a signed byte needs a mask such as b & 0xFF.
     */
    public static final int codeUV2 = 254;
    public static final int codeUW2 = 255;

    /**
     * The byte constants form two separate groups, each with its own one-step sequence; this first
     * group runs from 4 at byteCodeUX2 to 11 at byteCodeLe3. Each literal lies within the byte
     * range of -128 to 127, which lets it be assigned to a byte field without a cast.
     */
    public static final byte byteCodeUX2 = 4;
    public static final byte byteCodeUY2 = 5;
    public static final byte byteCodeUZ2 = 6;
    public static final byte byteCodeLa3 = 7;
    public static final byte byteCodeLb3 = 8;
    public static final byte byteCodeLc3 = 9;
    public static final byte byteCodeLd3 = 10;
    public static final byte byteCodeLe3 = 11;

    /**
     * This second group restarts at 1 and runs to 9, so it overlaps the first group on 4 to 9; for
     * instance, byteCodeUX2 and byteCodeLi3 are both 4. A byte value alone therefore does not tell
     * which group it came from, and a switch using constants from both groups as case labels would
     * fail to compile because of the duplicate labels.
     */
    public static final byte byteCodeLf3 = 1;
    public static final byte byteCodeLg3 = 2;
    public static final byte byteCodeLh3 = 3;
    public static final byte byteCodeLi3 = 4;
    public static final byte byteCodeLj3 = 5;
    public static final byte byteCodeLk3 = 6;
    public static final byte byteCodeLl3 = 7;
    public static final byte byteCodeLm3 = 8;
    /**
     * byteCodeLn3 closes the group at 9. A member added after it would take 10 to keep the
     * sequence, and that value would also collide with byteCodeLd3 in the first group.
     */
    public static final byte byteCodeLn3 = 9;
}
