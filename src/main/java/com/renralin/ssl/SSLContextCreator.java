/*
 * Public entry point that passes every argument unchanged to SslContextUtil.createSslContext and
 * returns its SSLContext.
 */
package com.renralin.ssl;

import javax.net.ssl.SSLContext;

/**
 * 创建SSLContext实例
 * 
 * 
 */
public abstract class SSLContextCreator {
	public static SSLContext create(int platform, byte[] ca, byte[] cert, byte[] key, String keyPassword) {
		return SslContextUtil.createSslContext(platform, ca, cert, key, keyPassword);
	}

}
