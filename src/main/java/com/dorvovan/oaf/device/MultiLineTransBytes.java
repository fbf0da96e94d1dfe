/*
 * Serializes MultiLineAttributes into one byte array: a two-byte header holding the line count and
 * the timeout, then for each line a number byte, an attribute byte, a one-byte length and the
 * GB2312 text.
 */
package com.dorvovan.oaf.device;

import com.dorvovan.common.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MultiLineTransBytes {
    //每行参数头长度：行序号、显示属性、内容长度各占1字节
    private static final int lengthMultiLineParam = 3;
    //头部长度：行数、超时时间各占1字节
    private static final int lengthLineParam =2;
    //用户返回长度，设计成1个字节，最大可传达255
    private static final int ansLength = 1;

    public static byte[] toBytes(MultiLineAttributes multiAttr){
        List<byte[]> lineParams = new ArrayList<>();
        int lengthParams = lengthLineParam;
        for(MultiLineAttributes.MultiLineAttribute attr: multiAttr.getAttributes()){
            byte[] value ;
            try {
                value = attr.getContent().getBytes("GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding fails, break ends the loop, so that line and every later one are
                // left out of the output.
                break;
            }
            byte[] lengthContent = ByteUtils.shortToBytes((short) value.length);
            byte[] lineParam = new byte[value.length + lengthMultiLineParam];
            lineParam[0] =(byte) attr.getLineNumber();
            // Mode bit 0 goes in the low nibble and the direction in the high nibble, e.g. mode 1
            // with direction 2 gives 0x01 | 0x20 = 0x21.
            lineParam[1] = (byte) (attr.getShowModle() & 0x01 | attr.getShowDirect() << 4);
            // Only one length byte is written, so each line's text must stay under 256 encoded
            // bytes to be described correctly.
            lineParam[2] = lengthContent[1];
            System.arraycopy(value,0,lineParam,3,value.length);
            lengthParams += lineParam.length;
            lineParams.add(lineParam);

        }
        byte[] param =new byte[lengthParams];
        // The count and the timeout are each cast to one byte, so values above 255 keep only their
        // low 8 bits.
        param[0] = (byte) multiAttr.getAttributes().length;
        param[1] = (byte) multiAttr.getTimeout();
        int offset = 2;
        for (byte[] allContentparam : lineParams){
            System.arraycopy(allContentparam,0,param,offset,allContentparam.length );
            offset += allContentparam.length;
        }
        return  param;
    }
}
