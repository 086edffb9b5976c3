package com.brarebex.modogame.common.utils;

/**
 *
 * Description: 图片工具类
 *
 */
public class ImageUtils {
}
