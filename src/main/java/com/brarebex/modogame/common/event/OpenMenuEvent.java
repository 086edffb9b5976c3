package com.brarebex.modogame.common.event;

/**
 *
 * Description: 打开导航菜单事件
 *
 */
public class OpenMenuEvent{}
