/*
 * Plays a frame-sequence animation, or a short floating text, at a world position. init and the
 * setFrames methods supply the rectangle table, per-frame part lists and sequence; each draw call
 * advances the sequence one entry and blits every part through GameEngine.drawClip at the position
 * mapped by worldToScreenX and worldToScreenY. When effectKind is 1 to 3, set through setEffect,
 * draw hands over to drawEffect, which counts tick up to a limit. goldReward and expReward also
 * act as box width and height for intersects and collidesAt.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
	public static final int LOOP_RESTART=0;
	public static final int LOOP_STOP=1;

	/**
	 * Flat table of 4-byte (x, y, w, h) source rectangles; frameParts rows hold (rect number, dx,
	 * dy) triples, and frameSequence lists 1-based frame numbers, so a 0 entry draws nothing for
	 * that step.
	 */
	private byte[] frameData;
	private byte[][] frameParts;
	private byte[] frameSequence;

	private int frameIndex;
	private int loopMode;
	private boolean playing;


	private int effectX;
	private int effectY;
	private Image image;

	public int mapX;
	public int mapY;
	public int goldReward,expReward,bloodReward;
	public int effectType;
	public int effectKind;
	int tick;
	public boolean inUse;
	String itemNames[] = {"铁器","蜘蛛毒液","蜘蛛心脏"};

	public void init(int x, int y, int gold, int exp, byte[] data, byte[][] parts,
			byte[] sequence, Image img, int mode)
	{
		effectX = x;
		effectY = y;

		this.goldReward=gold;
		this.expReward=exp;
		frameData = data;
		frameParts = parts;
		frameSequence = sequence;
		image = img;
		loopMode = mode;

		// Starts at -1 because draw advances before reading, so the first draw shows sequence
		// entry 0.
		frameIndex =-1;		// 当前帧从第0开始循环播放

		playing = true;		// 默认状态是播放状态
		effectKind=0;
	}
	/**
	 * tick is where the countdown starts: a kind 1 effect set with t=0 is drawn on 21 calls, the
	 * last one with tick 21.
	 */
	public void setEffect(int gold,int exp,int blood,int x,int y,int t,boolean play,int eff){
		goldReward=gold;
		expReward=exp;
		effectX = x;
		effectY = y;
		tick=t;
		playing=play;
		bloodReward=blood;
		effectKind=eff;

	}
	// 设置动画帧序列，并设置播放方式(循环类型)
	// 无效帧的索引＝－１
	public void setFrames(byte[] sequence, int mode)
	{
		frameSequence = sequence;
		loopMode = mode;
	}
	// 使用新的图片资源。需要重置循环播放类型
	public void setFramesWithImage(byte[] sequence, int mode,Image image)
	{
		frameSequence = sequence;
		loopMode = mode;
		this.image=image;
	}
	// 设置/停止/播放精灵活动
	public void setPlaying(boolean play)
	{
		playing = play;
	}
	public boolean isPlaying()
	{
		return playing;
	}
	void setActive(boolean bool)
	{
		playing = bool;
	}

	public void move(int x3, int y3)
	{
		effectX += x3;
		effectY += y3;
	}

	void setPosition(int x, int y)
	{
		effectX =x;
		effectY =y;
	}
	
	public int getGoldReward(){
		return goldReward;
	}
	public int getExpReward(){
		return expReward;
	}
	
	
	public int getX()
	{
		return effectX;
	}
	public int getY()
	{
		return effectY;
	}
	public int getFrameIndex()
	{
		return frameIndex;
	}
	public void draw(Graphics g)
	{
		switch(effectKind){
		case 1:
		case 2:
		case 3:
			drawEffect(g);
			return;
		}
		
		int srcX, srcY;
		if(!playing)
		{
			return;
		}

		// 帧的播放顺序是由frameSequence数组决定的。
		if(frameIndex < frameSequence.length -1)
		{
			frameIndex++;
		}else{
			// At the end of the sequence: with 4 entries and LOOP_STOP, calls show entries 0, 1,
			// 2, 3, the fifth clears playing yet still draws entry 3, and later calls draw
			// nothing; any other loopMode value holds the last entry.
			if(loopMode == LOOP_RESTART)
				frameIndex = 0;
			else if(loopMode == LOOP_STOP)
				playing = false;
		}

		int frame=frameSequence[frameIndex] - 1;
		try{
			if(frame >= 0){
				for (int part = 0; part < frameParts[frame].length / 3; part++) {
					int base = (part * 3);
					// Each part is a (rect, dx, dy) triple, so a row of 4 bytes yields 4/3 = 1
					// part and its 4th byte is never read. Rects take 4 bytes (x, y, w, h), so
					// rect 3 starts at (3-1)<<2 = 8. The rect number's sign goes to drawClip
					// unchanged.
					int offset= ((Math.abs(frameParts[frame][base]) - 1) << 2);
					// A negative byte is raised by 255, so a stored -10 reads as 245.
					if(frameData[offset] < 0){
						srcX=frameData[offset]+255;
					}else{
						srcX=frameData[offset];
					}
					if(frameData[offset + 1] < 0){
						srcY=frameData[offset + 1]+255;
					}else{
						srcY=frameData[offset + 1];
					}
					GameEngine.drawClip(g, srcX, srcY, frameData[offset + 2], frameData[offset + 3],
							GameEngine.worldToScreenX(effectX + frameParts[frame][base + 1]),
							GameEngine.worldToScreenY(effectY + frameParts[frame][base + 2]),
							frameParts[frame][base], image);
				}
			}
			// Reached only when no exception was thrown, so a frame that fails to draw leaves
			// inUse unchanged.
			inUse=false;
		}catch(Exception ex){
			System.out.println("draw sprite :"+ex+frame);
		}
	}
	/**
	 * Each kind resets the clip to the whole screen, increments tick before testing it, and
	 * alternates red on even ticks with yellow on odd ones; once tick passes its limit the text is
	 * still drawn that call while playing and inUse are cleared.
	 */
	public void drawEffect(Graphics g){
		if(playing){
			switch(effectKind){
			case 1:
				g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				if(++tick>20){
					playing=false;
					inUse=false;
				}
				if((tick & 0x1)==0)
					g.setColor(0xff0000);
				else
					g.setColor(0xf0f000);
				if(expReward!=0)
					g.drawString("经验+"+expReward, effectX-GameEngine.cameraPX-tick, effectY-GameEngine.cameraPY-tick-10, Graphics.TOP|Graphics.LEFT);
				if(goldReward!=0)
					g.drawString("金币+"+goldReward, effectX-GameEngine.cameraPX-tick, effectY-GameEngine.cameraPY-tick-25, Graphics.TOP|Graphics.LEFT);
				if(bloodReward!=0)
					g.drawString("血+"+bloodReward, effectX-GameEngine.cameraPX-tick, effectY-GameEngine.cameraPY-tick-40, Graphics.TOP|Graphics.LEFT);
				break;
			case 2:
				g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				if(++tick>4){
					playing=false;
					inUse=false;
				}
				if((tick & 0x1)==0)
					g.setColor(0xff0000);
				else
					g.setColor(0xf0f000);
				// Damage text does not drift; started at tick 0 it is drawn on 5 calls.
				g.drawString("-"+bloodReward, effectX-GameEngine.cameraPX-2, effectY-GameEngine.cameraPY-29, Graphics.TOP|Graphics.LEFT);
				break;
			case 3:
				g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				if(++tick>20){
					playing=false;
					inUse=false;
				}
				if((tick & 0x1)==0)
					g.setColor(0xff0000);
				else
					g.setColor(0xf0f000);
				// expReward 0 to 2 selects a name from itemNames; larger values show the gold
				// amount, which drifts only upward.
				if(expReward<3)
					g.drawString(getItemName(expReward), effectX-GameEngine.cameraPX-tick, effectY-GameEngine.cameraPY-tick-10, Graphics.TOP|Graphics.LEFT);
				else{
					g.drawString("$+"+goldReward, effectX-GameEngine.cameraPX, effectY-GameEngine.cameraPY-tick-29,  Graphics.TOP|Graphics.LEFT);
				}
				break;
			}
		}
	}
	String getItemName(int i){
		return itemNames[i];
	}
	/**
	 * Box at (mapY, mapX) with width goldReward and height expReward, tested against rx/rw and
	 * ry/rh; edges that only touch still count as overlap.
	 */
	final boolean intersects(int rx, int ry, int rw, int rh)
	{
		if (this.mapX + this.expReward < ry
				|| this.mapX > ry + rh
				|| this.mapY + this.goldReward < rx
				|| this.mapY > rx + rw)
			return false;
		return true;
	}
	final boolean collidesAt(int rx, int ry, int rw, int rh, int index)
	{
		// Below 46 the box is shifted by 10 in mapY and 34 in mapX: with mapY 100, mapX 200, width
		// 9 and height 8 it spans 110 to 119 across and 234 to 242 down.
		if (index < 46) {
			if (this.mapX + 34 + this.expReward < ry
					|| this.mapX + 34 > ry + rh
					|| this.mapY + 10 + this.goldReward < rx
					|| this.mapY + 10 > rx + rw)
				return false;
		} else if (this.mapX + this.expReward < ry
				|| this.mapX > ry + rh
				|| this.mapY + this.goldReward < rx
				|| this.mapY > rx + rw)
			return false;
		return true;
	}
}
