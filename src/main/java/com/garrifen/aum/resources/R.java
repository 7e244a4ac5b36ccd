package com.garrifen.aum.resources;

public final class R {
	private R() {
	} // 빈 생성자 - 고의가 아닌 클래스의 인스턴스화 방지

}
