/*
 * Carries a display request made of several text lines plus one timeout, which
 * MultiLineTransBytes.toBytes packs into a byte command. The attributes array is stored as passed,
 * and its length later becomes the line-count byte.
 */
package com.dorvovan.oaf.device;

public class MultiLineAttributes {


    /**
     * 多行设置属性集合
     */
    private MultiLineAttribute[] attributes;
    /**
     * 超时时间
     */
    private int timeout;

    public MultiLineAttributes(int timeout,MultiLineAttribute[] attributes){
        this.timeout = timeout;
        this.attributes =attributes;
    }

    public MultiLineAttribute[] getAttributes() {
        return attributes;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * One display line: toBytes keeps only bit 0 of showModle, shifts showDirect into the upper
     * four bits, and encodes content as GB2312, so these ints must fit those bit fields.
     */
    public static class MultiLineAttribute{

        private int lineNumber;
        private int showModle;
        private int showDirect;
        private String content;

        public MultiLineAttribute(int lineNumber,int showModle,int showDirect,String content){
            this.lineNumber =lineNumber;
            this.showModle = showModle;
            this.showDirect = showDirect;
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public int getShowDirect() {
            return showDirect;
        }

        public int getShowModle() {
            return showModle;
        }
    }

}
