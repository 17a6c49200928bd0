package kd.bos.sqlscript;

/**
 * 预置脚本的大文本数据
 */
public class PreInsLongTextData {
}
