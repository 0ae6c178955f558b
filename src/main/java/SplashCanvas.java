import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The splash screen: two images and a progress bar, drawn on its own thread.
public class SplashCanvas extends Canvas implements Runnable {
    HighScoreMidlet controller;
    public Image buffer;
    public Image currentImage;
    public Image logoImage;
    Thread thread;
    int progress;
    
    public SplashCanvas(HighScoreMidlet c) {
        controller = c;
    }
    
    public void start() {
        // The buffer must exist before the thread starts, since run() draws into it.
        buffer = Image.createImage(this.getWidth(), this.getHeight());
        
		try 
		{
            currentImage = Image.createImage("/_siemens_mobile.png");
            logoImage = Image.createImage("/_logo.png");
		}
		catch(Exception e) 
		{
			System.out.println("" + e);
		}

        thread = new Thread(this);
        thread.start();
    }
    
    public void stop() {
        thread = null;
    }
    
    public void setProgress(int p) {
        controller.setLightOn(true);
        progress = p;
    }
    
    public void run() {
        Graphics g = buffer.getGraphics();
        int i = 0;
        // Runs until stop() clears thread or start() replaces it; the check happens once per pass,
        // so exiting can wait out the current sleep.
        while(thread == Thread.currentThread()) {
            g.drawImage(currentImage, this.getWidth()/2, this.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
                        
            if(i == 1) { 
                //This part is executed after first animation.
                //All initialization must be done here (or outside this thread).
                controller.startWorker();
            }
            
            try 
            {
                //Check if we need to swith pictures
                if(i == 1) 
                {
                    //4 sec timeout
                    Thread.sleep(4000);
                    currentImage = logoImage;
                    g.drawImage(currentImage, this.getWidth()/2, this.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);                    
                }
            } 
            catch(Exception e) 
            {
            }
            
            //Drawing progress bar
            g.setColor(0xFF);
            // Progress is a percentage of the width, multiplied before dividing to keep integer
            // precision; 50 on a 240-pixel screen gives 120 pixels.
            g.fillRect(0, this.getHeight() - 3, progress * this.getWidth() / 100, 3);
                            
            //Triggering refresh
            this.repaint();
            // Waits for paint() to finish before the counter advances.
            this.serviceRepaints();
            //Increasing counter
            i++;
            
            //Sleep 500ms
            try {
                Thread.sleep(500);
            } catch(Exception e){}
        }
        // Images are released only after the loop, so paint() then draws nothing.
        buffer = null;
        currentImage = null;
        logoImage = null;
        System.gc();
    }
    
    //This method is called under system sync primitives. Do not perform long operations here.
    public void paint(Graphics g) {
        // run() may release the buffer at any time, so it is read once.
        Image image = buffer;
        if(image == null) return;
        
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
