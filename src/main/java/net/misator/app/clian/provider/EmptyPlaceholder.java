package net.misator.app.clian.provider;

/**
 * 내용물 비어있는 클래스
 */
public class EmptyPlaceholder {
}
