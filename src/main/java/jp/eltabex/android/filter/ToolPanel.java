/*
 * Builds a grid of three tool buttons for loading a photo, an album or a session, each with its
 * own color. populate creates the buttons, tags them 0 to 2 and adds them, so it must run before
 * layoutButtons, findSessionButton and the other methods that walk the buttons list. layoutButtons
 * then places the visible ones in two columns around the canvas center. Touches go through
 * onTouch, which passes the event to the button and swaps its highlight. The resulting click
 * reaches onClick and is forwarded as the button's tag to the ToolListener.
 */
package jp.eltabex.android.filter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.IconRenderer;
import jp.eltabex.android.drawing.StrokeSettings;
import jp.eltabex.android.layout.CaptionedLayout;
import jp.eltabex.android.layout.DrawGuardView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.ShapeView;
import jp.eltabex.android.wataamecamera.R;

public final class ToolPanel extends FrameLayout implements View.OnClickListener,View.OnTouchListener
{
	/**
	 * Receives the tag of a clicked button; while null, clicks are ignored.
	 */
	ToolListener listener=null;

	private final int colorPhoto=0xffffb3ff;
	private final int colorAlbum=0xffffb3b3;
	private final int colorSession=0xff80d4ff;

	/**
	 * The button that got the current ACTION_DOWN; touches on any other button are swallowed until
	 * it is released or cancelled.
	 */
	private View pressedView=null;
	
	/**
	 * Children are added as icon, highlight, content, so the caption layout draws on top and the
	 * blurred icon bitmap sits at the back.
	 */
	public final class ToolButton extends FrameLayout
	{
		public CaptionedLayout content=null;
        public DrawGuardView icon=null;
        public DrawGuardView highlight=null;
		
		public ToolButton(Context context)
		{
			super(context);
			
			content=new CaptionedLayout(context);
			highlight=new DrawGuardView(context);
			icon=new DrawGuardView(context);
			
			LayoutHelper.addViewSafely(this,icon);
            LayoutHelper.addViewSafely(this,highlight);
			LayoutHelper.addViewSafely(this,content);
		}
		
		@Override
		public final boolean performClick()
		{
			return super.performClick();
		}
	}
	
	public ToolPanel(Context context)
	{
		super(context);
	}
	
	public interface ToolListener
	{
		void onToolSelected(int id);
	}

	/**
	 * Filled only by populate, in tag order 0, 1, 2; each lookup casts getTag to Integer, so a
	 * button added without an Integer tag would throw.
	 */
	public final ArrayList<ToolButton> buttons=new ArrayList<ToolButton>();
	/**
	 * Returns the first button tagged 2, the session button, or null if populate has not run.
	 */
	private ToolButton findSessionButton()
	{
		for(int i=0;i<buttons.size();i++)
		{
			ToolButton b=buttons.get(i);
			int id=(Integer)b.getTag();
			if(id==2)
			{
				return b;
			}
		}
		return null;
	}

	/**
	 * Sets every label back to white and every button background to transparent.
	 */
	public final void resetButtons()
	{
		for(int i=0;i<buttons.size();i++)
		{
			ToolButton b=buttons.get(i);
			b.content.setLabelColor(0xffffffff);
			b.setBackgroundColor(0x00000000);
		}
	}
	
	/**
	 * A nonzero argument hides the tag 2 button. Zero shows it again and first resets alpha to 1,
	 * undoing a finished fadeOutSession.
	 */
	public final void setSessionVisible(int visible)
	{
		if(visible!=0)
		{
			for(int i=0;i<buttons.size();i++)
			{
				ToolButton b=buttons.get(i);
				int id=(Integer)b.getTag();
				if(id==2)
				{
					LayoutHelper.setInvisible(b,true);
					break;
				}
			}
		}
		else
		{
			for(int i=0;i<buttons.size();i++)
			{
				ToolButton b=buttons.get(i);
				int id=(Integer)b.getTag();
				if(id==2)
				{
					b.setAlpha(1.0f);
					LayoutHelper.setInvisible(b,false);
					break;
				}
			}
		}
	}
	
	/**
	 * Example with Dimens.scale(120)=120 and a 1080x1920 canvas with three visible buttons:
	 * buttonW=150, gapX=37, rows=ceil(1.5)=2, startX=540-(18+150)=372, startY=960-75*2=810, step
	 * 187. The buttons land at (372,810), (559,810) and (372,997).
	 */
	public final void layoutButtons(int canvasW,int canvasH)
	{
    	final float rate=1.25f;
        final float gap=0.25f;
        final int buttonW=(int)(Dimens.scale(120)*rate);
        final float buttonCellRate=1.0f;
        
		int buttonCount=0;
		// Hidden buttons are left out of both the count and the placement, so the remaining ones
		// close up the grid.
		for(int i=0;i<buttons.size();i++)
		{
			if(buttons.get(i).getVisibility()==View.VISIBLE)
			{
				buttonCount++;
			}
		}
		final int cols=2;
		final int row=(int)Math.ceil((float)buttonCount/cols);
		
        final int gapX=(int)(buttonW*gap);
        final int gapY=gapX;
        final int cellW=buttonW;
        final int cellH=(int)(buttonCellRate*buttonW);
        
		// The half-gap plus one button width to the left of center centers the two-column block
		// horizontally.
		final int startX=((int)(canvasW*0.5f))-(gapX/2+buttonW);
		final int startY=((int)(canvasH*0.5f))-(cellH/2)*row;
		final int xStep=cellW+gapX;
		final int yStep=cellH+gapY;
		
		int x=startX;
		int y=startY;
		
		int col=0;
		for(int i=0;i<buttons.size();i++)
		{
			ToolButton b=buttons.get(i);
			if(b.getVisibility()==View.VISIBLE)
			{
				LayoutHelper.setMargins(b,x,y);
				
				x+=xStep;
				col++;
				if(col>=cols)
				{
					col=0;
					x=startX;
					y+=yStep;
				}
			}
		}
	}
	
	/**
	 * Only labelLines[0] is read and used for every button, so an empty array throws. Each call
	 * appends three more buttons and does not clear earlier ones.
	 */
	public final void populate(String[] labelLines)
	{
		Context context=getContext();
		
		final int sizeW=Dimens.scale(120);
		final int sizeH=Dimens.scale(120);
        
		final float rate=1.25f;
        
		final int contentW=(int)(sizeW*rate);
        
		final float buttonCellRate=1.0f;
		final int cellW=contentW;
		final int cellH=(int)(buttonCellRate*contentW);

		final int sessionW= Dimens.sessionWidth();
		final int sessionH=Dimens.sessionHeight();
		
		final float labelRate=0.675f;
		
		final float labelOffsetY=0.375f;
		final float sizeMenuButtonIcon=sizeW*0.4f;
		
		// With sizeW=120 the icon is 48 px square.
		final int iconSize=(int)sizeMenuButtonIcon;
		
		// The tag order 0, 1, 2 must match the colors array index by index, since colors[i] paints
		// the blurred background of button i.
		final int[] ids=new int[]
		{
			0,
			1,
			2
		};
		
		final int[] colors=new int[]
		{
			colorPhoto,
			colorAlbum,
			colorSession
		};
		
		for(int i=0;i<ids.length;i++)
		{
			ToolButton button=new ToolButton(context);
			
			button.setTag(ids[i]);
            
			LayoutHelper.setClickListenerSilent(button,this);
			button.setOnTouchListener(this);
			
			FrameLayout.LayoutParams buttonParams=new FrameLayout.LayoutParams(cellW,cellH);
			button.setLayoutParams(buttonParams);
			
			CaptionedLayout content=button.content;
            DrawGuardView highlight=button.highlight;
            DrawGuardView icon=button.icon;
            
            // ボタンの背景
			content.setBackgroundColor(0x00000000);
			
			content.setLabelColor(Dimens.getPrimaryTextColor());
            
            Dimens.getTitleTextSize();
            content.label.setTextSize(18.0f);

			content.label.setText(labelLines[0]);
			
            FrameLayout.LayoutParams contentParams=new FrameLayout.LayoutParams(sizeW,sizeH);
    		content.setLayoutParams(contentParams);
            
            FrameLayout.LayoutParams hightlightParams=new FrameLayout.LayoutParams(cellW,cellH);
            highlight.setLayoutParams(hightlightParams);
            // The highlight overlay starts as 25% white; onTouch clears it while the button is
            // pressed.
            highlight.setBackgroundColor(ColorUtils.withAlpha(0xffffffff,0.25f));
            
            FrameLayout.LayoutParams sizeParams=new FrameLayout.LayoutParams(cellW,cellH);
    		
    		icon.setLayoutParams(sizeParams);
    		
    		// Any exception here is swallowed, leaving the button without its background bitmap
    		// while the rest of the setup goes on.
    		try
            {
                // ボタンの色でぼかした図形を背景として描画
                IconRenderer ir=new IconRenderer();
                ir.settings=new StrokeSettings(
                        0,
                        22010,
                        0.5f,
                        0xffffffff,
                        0xffffffff,
                        1.0f,
                        -90.0f,
                        0.15f,
                        0.0f,
                        0
                );

                Bitmap bt=Bitmap.createBitmap(cellW,cellH, Bitmap.Config.ARGB_8888);
                Canvas cv=new Canvas(bt);

                // The rectangle is 70% of the cell, centered. With cellW=150 the width is 105,
                // left becomes 22.5 and right becomes 127.5.
                RectF hr=new RectF();
                hr.right=cellW*0.7f;
                hr.bottom=cellH*0.7f;

                hr.left=(cellW-hr.right)*0.5f;
                hr.top=(cellH-hr.bottom)*0.5f;

                hr.right+=hr.left;
                hr.bottom+=hr.top;

                Path path=new Path();
                ir.appendShape(path,hr);

                Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(colors[i]);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);

                cv.drawPath(path,paint);
                // The blur radius is a quarter of the bitmap width, which softens the filled shape
                // into a glow of the button's color.
                BlurUtils.blurBitmapInPlace(context,bt,bt.getWidth(),bt.getHeight(),bt.getWidth()*0.25f);

                icon.setImageBitmap(bt);

            }
            catch(Exception e)
            {
            }
			
			// アイコン
			View mainButton=null;
			// Exactly one branch matches each tag and breaks out of the block. A tag outside 0 to
			// 2 would leave mainButton null and skip the icon layout below.
			do
			{
				if(ids[i]==0)
				{
                    String cont=context.getString(R.string.tool_load_photo_icon);
					Bitmap bt= BitmapFactory.decodeResource(context.getResources(),R.mipmap.photo);
					
					DrawGuardView mb=new DrawGuardView(context);
					mb.setImageBitmap(bt);
					
					mainButton=mb;
					
					content.setContent(mb,cont,(int)(sizeW*labelOffsetY));
					
				    if(true)
				    {
					break;
				    }	
				}
				
				if(ids[i]==1)
				{
                    String cont=context.getString(R.string.tool_load_album_icon);

                    Bitmap bt= BitmapFactory.decodeResource(context.getResources(),R.mipmap.photo);
                    DrawGuardView mb=new DrawGuardView(context);
                    mb.setImageBitmap(bt);

                    mainButton=mb;

                    content.setContent(mb,cont,(int)(sizeW*labelOffsetY));
					
				    if(true)
				    {
					break;
				    }	
				}
							
				if(ids[i]==2)
				{
                    String cont=context.getString(R.string.tool_load_session_icon);
					ShapeView mb=new ShapeView(context);
					
					mainButton=mb;
					int dp=Dimens.getLineWidth();
					
                    mb.setState(new StrokeSettings(
                        1,
                        19,
                        0.85f,0xffffffff,0xffffffff,
                        (float)Math.ceil((dp*1.5f)),
                        0.0f,
                        0.0f,
                        0.0f,
                        0
					));
					
                    // These params are replaced a few lines below, once mainButton is non-null.
                    mb.setLayoutParams(new LinearLayout.LayoutParams(sessionW,sessionH));
					mainButton=mb;
					
					content.setContent(mb,cont,(int)(sizeW*labelOffsetY));
					
				    if(true)
				    {
					break;
				    }	
				}
			}
			while(false);
			
			if(mainButton!=null)
			{
				mainButton.setBackgroundColor(0x00000000);
				
				// The margins center the icon horizontally and inside the top labelRate share of
				// the height. Example with sizeW=120 and iconSize=48: left (120-48)/2=36, top
				// (81-48)/2=16.
				LinearLayout.LayoutParams iconParams=LayoutHelper.linearParams((sizeW-iconSize)/2,(int)(((sizeW*labelRate)-iconSize)/2),iconSize,iconSize);
				mainButton.setLayoutParams(iconParams);

				// アイコンの配置をセンタリング
				int ibw=LayoutHelper.getViewWidth(button.icon);
				int ibh=LayoutHelper.getViewHeight(button.icon);
				int llw=LayoutHelper.getViewWidth(button.content);
				int llh=LayoutHelper.getViewHeight(button.content);
				// Shifts the content by half the size difference between the icon view and the
				// content, centering it over the blurred background. The result depends on the
				// sizes LayoutHelper reports at this point, before layout has run.
				LayoutHelper.setMargins(button.content,(int)((ibw-llw)*0.5f),(int)((ibh-llh)*0.5f));
			}
			
			buttons.add(button);
			LayoutHelper.addViewSafely(this,button);
		}
	}
		
	/**
	 * Does nothing if no button is tagged 2. Otherwise two alpha animations toward 0 start at once
	 * on that button.
	 */
	public final void fadeOutSession()
	{
		final ToolButton target=findSessionButton();
		if(target==null)
		{
			return;
		}
		
		{
			// アニメーション(終端でボタンを非表示にする)
			List<Animator> l=new ArrayList<Animator>();
			
			ObjectAnimator visibility1=ObjectAnimator.ofFloat(target,"alpha",0.0f);
			visibility1.setDuration(300L);
			l.add(visibility1);
			
			AnimatorSet animatorSet=new AnimatorSet();
			// On end or cancel the button is looked up again by tag and hidden, so a click landing
			// after the fade cannot hit a transparent button.
			animatorSet.addListener(new AnimatorListenerAdapter()
			{
		        @Override
				public void	onAnimationCancel(Animator animation)
				{
		        	// 更新されたボタンを取得
		        	ToolButton button=findSessionButton();
		    		if(button!=null)
		    		{
		    			LayoutHelper.setInvisible(button,true);
		    		}
				}

		        @Override
				public void	onAnimationEnd(Animator animation)
				{
		        	// 更新されたボタンを取得
		        	ToolButton button=findSessionButton();
		    		if(button!=null)
		    		{
		    			LayoutHelper.setInvisible(button,true);
		    		}
				}
			});
			
			animatorSet.playTogether(l);
			animatorSet.start();
		}

		{
			// アニメーション(終端での処理は無し)
			List<Animator> l=new ArrayList<Animator>();
			
			ObjectAnimator visibility1=ObjectAnimator.ofFloat(target,"alpha",0.0f);
			visibility1.setDuration(250L);
			l.add(visibility1);
			
			AnimatorSet animatorSet=new AnimatorSet();
			animatorSet.addListener(new AnimatorListenerAdapter()
			{
		        @Override
				public void	onAnimationCancel(Animator animation)
				{
				}

		        @Override
				public void	onAnimationEnd(Animator animation)
				{
				}
			});
			
			animatorSet.playTogether(l);
			animatorSet.start();
		}
	}
	
	@Override
	public final void onClick(View v)
	{
		if(!v.isEnabled())
		{
			return;
		}
		
		if(this.listener!=null)
		{
			int tag=(Integer)v.getTag();
			this.listener.onToolSelected(tag);
		}
	}
	
	@Override
	public final boolean onTouch(View v,MotionEvent event)
	{
		if(pressedView!=null)
		{
			// すでにタッチ中
			if(pressedView!=v)
			{
				// タッチ中ではないViewの場合は何もしない
				return true;
			}
		}

        // Forwarding before the switch lets the view track press state and fire performClick,
        // which leads to onClick.
        v.onTouchEvent(event);

		switch(event.getAction())
		{
            case MotionEvent.ACTION_DOWN:
                pressedView=v;
                if(v instanceof ToolButton)
                {
                    ToolButton tv=(ToolButton)v;
                    // Pressing clears the highlight to transparent; the release branch restores it
                    // to 25% white.
                    tv.highlight.setBackgroundColor(0);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            // Every action other than DOWN and MOVE ends the press, so pressedView is cleared and
            // other buttons accept touches again.
            default:
                pressedView=null;
                if(v instanceof ToolButton)
                {
                    ToolButton tv=(ToolButton)v;
                    tv.highlight.setBackgroundColor(ColorUtils.withAlpha(0xffffffff,0.25f));
                }
                break;
        }

        return true;
	}
}
