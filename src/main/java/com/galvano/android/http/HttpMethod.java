package com.galvano.android.http;

public enum HttpMethod {
	GET, POST
}
