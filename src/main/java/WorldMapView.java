import javax.microedition.lcdui.Graphics;

public final class WorldMapView
{
	public AnimationData mapEffects;
	public AnimationCursor mapAnim;
	public int baseFrame;
	public int mode;
	public boolean isCurrent;
	public boolean hasEvent;
	public int x;
	public int y;
	public final void init(int x, int y, int baseFrame) throws Exception
	{
		mapEffects = ResourceCache.loadAnimation("/a/worldMapEff.dat");
		mapAnim = new AnimationCursor();
		// The given coordinates are in map cells and are scaled by 4 to get pixel positions.
		this.x = x * 4;
		this.y = y * 4;
		this.baseFrame = baseFrame;
	}
	public final void release()
	{
		ResourceCache.removeAnimation("/a/worldMapEff.dat");
		mapEffects.releaseImages();
	}
	public final void update()
	{
		// Mode 1 plays group 25 once and then falls back to mode 0, going straight to group 26
		// when there is an event. In mode 0, the current cell takes priority over an event.
		if(mode == 1)
		{
			mapAnim.setAnimation(25, mapEffects);
			if(mapAnim.state[4] == 1)
			{
				if(hasEvent){ mapAnim.setAnimation(26, mapEffects);}
				mode = 0;
	        }	      
	    }
		else if(mode == 0)
		{
			if(isCurrent){mapAnim.setAnimation(27, mapEffects);}
			else if(hasEvent){mapAnim.setAnimation(26, mapEffects);}
	    }
	}
	
	public final void render(Graphics graphics)
	{
		if(mode == 1)
		{
			mapEffects.drawGroup(graphics, x, y, false, false, mapAnim.state[0]);
			mapAnim.advance(mapEffects);
        }
		else if(mode == 2){ mapEffects.drawGroup(graphics, x, y, false, false, 24);}
		else
		{
			// Pass 0 draws the base frame. Pass 1 draws the current-cell overlay, at baseFrame + 12, and
			// the current effect frame, and only runs for the current cell or a cell with an event.
			for(int i = 0; i < 2; i++)
			{
				if(i == 0){ mapEffects.drawGroup(graphics, this.x, this.y, false, false, baseFrame);}
				else if((isCurrent) || (hasEvent))
				{
					if(isCurrent){ mapEffects.drawGroup(graphics, this.x, this.y, false, false, this.baseFrame + 12);}
					mapEffects.drawGroup(graphics, this.x, this.y, false, false, this.mapAnim.state[0]);         
					mapAnim.advance(mapEffects);       
				} 
			}
		}
	}
}
