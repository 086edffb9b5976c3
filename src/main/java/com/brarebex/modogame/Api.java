/*
 * Shared constants for server requests: the platform code, the API base URL and the default page
 * size.
 */
package com.brarebex.modogame;

public interface Api {
	/* 平台 */
	String PLATFORM = "a";

	/* 请求服务器的API接口地址 */
	String API_BASE_URL = "http://api.examplestudio.example";

	int DEFAULT_PAGE_SIZE = 20;
}
