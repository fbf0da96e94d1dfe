/*
 * Checks the byte layouts of SDK request bodies, and how terminal replies are parsed, against hex
 * written out by hand. Each test builds a message object and compares its bytes or its getters
 * with the expected values. Spaces in the hex literals only separate fields for reading.
 */
package com.dorvovan.oaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.card.PbocSecondAuth;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Param1LLVar;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.key.WorkingKeyTranBytes;
import com.dorvovan.oaf.key.WorkingKeys;
import com.dorvovan.oaf.peripheral.ResultInputAmount;

import org.junit.Test;

/** The bodies the SDK sends to the terminal and the replies it reads, byte by byte. */
public class SdkMessagesTest {
    private static byte[] hex(String h) {
        return ByteUtils.hexToBytes(h);
    }

    @Test
    public void keyRequestBodies() {
        // Param1LLVar(2, data) serialises as one byte from the first argument, a two-byte
        // big-endian length (0003 for three bytes), then the data itself.
        assertArrayEquals(hex("02 0003 9f0601"), new Param1LLVar(2, hex("9f0601")).toBytes());
        // The expected layout starts with 00 from the first WorkingKeys argument and 02 for the
        // key count. Each key then gives its first argument (01 or 02) and its second (00), and
        // each of its two byte arrays is preceded by a one-byte length of 02.
        WorkingKeys keys = new WorkingKeys(0, new WorkingKeys.WorkingKey[] {
            new WorkingKeys.WorkingKey(1, 0, hex("1122"), hex("aabb")),
            new WorkingKeys.WorkingKey(2, 0, hex("3344"), hex("ccdd"))});
        assertArrayEquals(hex("00 02" + "01 00 02 1122 02 aabb" + "02 00 02 3344 02 ccdd"), WorkingKeyTranBytes.toBytes(keys));
    }

    @Test
    public void keyAndMacReplies() {
        // Parsed as a state byte, a two-byte length and that many bytes, so state 0 with length
        // 0003 yields exactly a1b2c3.
        Result1LLVar withData = new Result1LLVar(hex("00 0003 a1b2c3"), 2);
        assertEquals(0, withData.getState());
        assertArrayEquals(hex("a1b2c3"), withData.getVar());
        // A nonzero state with nothing after it still parses and exposes only the state 1.
        assertEquals(1, new Result1LLVar(hex("01"), 2).getState());

        // A MAC reply is state 00, a one-byte length 08, the eight MAC bytes, then a two-byte
        // length 0002 and two bytes of text.
        ResultCalculationMAC mac = new ResultCalculationMAC(hex("00 08 0102030405060708 0002 abcd"));
        assertArrayEquals(hex("0102030405060708"), mac.getMac());
        assertArrayEquals(hex("abcd"), mac.getText());
        // When the state is nonzero, the MAC is left null rather than read from the rest of the
        // reply.
        assertNull(new ResultCalculationMAC(hex("01")).getMac());

        // The reply is four eight-byte blocks, 32 bytes in all. enc_tek1 is the first block and
        // enc_tek0 the fourth, so the order does not follow the names.
        byte[] four = hex("1111111111111111 2222222222222222 3333333333333333 4444444444444444");
        CheckKeyResult check = new CheckKeyResult(four);
        assertArrayEquals(hex("1111111111111111"), check.getEnc_tek1());
        assertArrayEquals(hex("4444444444444444"), check.getEnc_tek0());
        // A one-byte reply, too short for any block, gives eight zero bytes for enc_tek1 instead
        // of null or an exception.
        assertArrayEquals(new byte[8], new CheckKeyResult(hex("11")).getEnc_tek1());
    }

    @Test
    public void pbocRequestTlvs() {
        // Each setter adds one tag-length-value entry. The 12-digit amount packs into six bytes
        // under 9f02, trade type 1 becomes 9c 01 01 and process 6 becomes df71 01 06. df7c0101 and
        // df720100 appear without any setter, in the order shown.
        StartPbocOptionAttribute start = new StartPbocOptionAttribute();
        start.setAuthAccount("000000001250");
        start.setTradeType(1);
        start.setPbocProcess(6);
        assertArrayEquals(hex("9f0206000000001250 9c0101 df7c0101 df710106 df720100"), start.getTlv());
        PbocSecondAuth second = new PbocSecondAuth();
        // The leading 0004 gives the length of the four data bytes after it. Only those bytes
        // reach the output, placed after a fixed 8a entry of length 02.
        second.setAuthenticate("0004" + "0a0b0c0d");
        assertArrayEquals(hex("8a023030 0a0b0c0d"), second.getTLVData());
        // Each script gets its own tag and a one-byte length: 71 07 for the seven-byte script1 and
        // 72 06 for the six-byte script2. Both go after the authentication data.
        second.setScript1("9f180400000001");
        second.setScript2("860400000000");
        assertArrayEquals(hex("8a023030 0a0b0c0d 71079f180400000001 7206860400000000"), second.getTLVData());
    }

    @Test
    public void keypadAmountReply() {
        // State 00 is followed by six bytes holding the twelve digits 000000012345. The last two
        // digits are the fraction, which gives 123.45 with the leading zeros dropped.
        ResultInputAmount amount = new ResultInputAmount(hex("00 000000012345"));
        assertEquals(0, amount.getResult());
        assertEquals("123.45", amount.getAmount());
    }
}
