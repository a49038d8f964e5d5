/*
 * Shows three splash images in turn on a full-screen canvas, then hands over to a GameCanvas. The
 * constructor loads the images and starts a thread that requests a repaint about every 66 ms while
 * the canvas is visible. paint counts frames, picks the image by frame number, and at frame 110
 * releases the images, creates the next canvas, stops the loop and makes that canvas current.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kanu.Kanu;

public final class SplashScreen extends Canvas implements Runnable
{
	private Image firstImage = null;								// 第一张图片
	private Image secondImage = null;								// 第二张图片
    private Image logoImage = null;									// 游戏Logo图片

    private static Thread thread = null;							// 主程序线程
	private int frameCount = 0;										// 帧数

    private Kanu midlet;											// 主游戏对象
	public GameCanvas nextCanvas = null;							// 下个显示对象
	private boolean repaint = false;								// 是否重绘
	private boolean runing = false;									// 是否正在运行

    public SplashScreen(Kanu midlet)
    {
	    this.midlet = midlet;										// 初始化主游戏对象

		try
		{
			firstImage = Image.createImage("/yx.png");				// 第一张图片
			secondImage = Image.createImage("/tom.png");			// 第二张图片
			logoImage = Image.createImage("/logo.png");				// 游戏Logo图片

			// 全屏显示
			setFullScreenMode(true);
		}
		catch (Exception e)
		{
		}

        thread = new Thread(this);									// 启动主程序线程
        thread.start();
    }

    // 线程
    public final void run()
    {
        long start = 0;

		// 初始化帧数值
        frameCount = 0;

		// 开始运行
		runing = true;

		// 开始重绘
		repaint = true;

        // The loop ends only when paint clears runing; while hidden it keeps running without
        // repainting.
        while (runing)
        {
			// 计算下次循环时间
            start = System.currentTimeMillis() + 66;

			// 刷新画面
			if (repaint)
			{
                repaint();
				serviceRepaints();
			}

			// 等待下次循环
            while (System.currentTimeMillis() < start)
			{
				try
				{
					Thread.sleep(0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
        }
    }

	// 界面隐藏时触发:暂停重绘
    public final void hideNotify()
    {
        repaint = false;
    }

    // 界面显示时触发:开始重绘
    public final void showNotify()
    {
        repaint = true;
    }

    // 界面显示时触发
    public final void paint(Graphics g)
    {
		// 背景颜色：白色
        g.setColor(0xFFFFFF);
        // Fills the 176 x 205 screen; images are centred at its midpoint 88, 102.
        g.fillRect(0, 0, 176, 205);

		// 帧数自动增加
		frameCount++;

        // frameCount is raised before the test, so frames 1 to 29 show the first image, 30 to 69
        // the second, 70 to 109 the logo, and 110 switches: about 1.9, 2.6 and 2.6 seconds.
        if (frameCount < 30)
			// 当小于30帧时，显示第一张图片
            g.drawImage(firstImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
		else if (frameCount < 70)
			// 当大于30帧并且小于70帧时，显示第二张图片
            g.drawImage(secondImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
		else if (frameCount < 110)
			// 当大于70帧并且小于110帧时，显示游戏Logo
            g.drawImage(logoImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
		else if (frameCount < 130)
        {
			// 当大于110帧时，释放资源，进入下一个画面
            firstImage = null;
            secondImage = null;
			logoImage = null;

			// 回收内存
			System.gc();

			// 初始化下一个显示对象
            nextCanvas = new GameCanvas(midlet);

			// 停止运行
			runing = false;

			// 进入下一个画面
			Display.getDisplay(midlet).setCurrent(nextCanvas);
		}
    }
}
