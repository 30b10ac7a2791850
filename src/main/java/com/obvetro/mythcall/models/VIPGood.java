package com.obvetro.mythcall.models;

/**
 * A gift of a VIP level (the level's vipGoods list).
 */
public class VIPGood {
	private int id;
	private int vipLevel;
	private int goodId;
	private Good good;
	private int winPriority;
	private int useType;

	public VIPGood(int id, int vipLevel, int goodId, Good good, int winPriority, int useType) {
		this.id = id;
		this.vipLevel = vipLevel;
		this.goodId = goodId;
		this.good = good;
		this.winPriority = winPriority;
		this.useType = useType;
	}
}
