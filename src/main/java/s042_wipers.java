/*
 * A Processing sketch that draws many translucent line segments additively onto a canvas that is
 * cleared only on reset, so their trails build up into an image. loadPalettes reads palettes from
 * XML, then reset picks a palette and colors, builds the wipers, reseeds noise and randomly
 * chooses the locking and wrap modes. Each draw call advances the shared frameNumber, and every
 * wiper moves and turns by Perlin noise, then strokes one line. Keys and mouse buttons reset, run
 * a batch of frames at once, or toggle pause.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.XML;

public class s042_wipers extends PApplet {

  String paletteFileName = "selected2";
  
  float angleChangeRate = 0.01f;
  float angleChangeSpeed = 0.5f;
  float positionChangeRate = 0.01f;
  float positionChangeSpeed = 2;
  float alpha = 10;
  
  int wiperCountMin = 10;
  /**
   * With max equal to min, reset's random(10, 11) cast to int always yields 10 wipers.
   */
  int wiperCountMax = wiperCountMin;
  
  boolean useLocking;
  boolean wrap;
  
  float scale = 1.0f;
  
  int steps = 2000;
  
  boolean pause = false;
  boolean ignoreWidth = true;
  
  int frameNumber;
  
  ArrayList<Palette> palettes = new ArrayList<Palette>();
  
  Palette currentPalette;
  
  ArrayList<Wiper> wipers = new ArrayList<Wiper>();
  
  ArrayList<Integer> chosenColors;
  
  public void setup() {
    int originalWidth = 768;
    int originalHeight = 768;
    int desiredWidth = 768;
    int desiredHeight = 768;
    scale = min((float)desiredWidth/originalWidth,(float)desiredHeight/originalHeight);
    
    // Additive blending with low alpha makes overlapping strokes brighten gradually instead of
    // covering each other.
    blendMode(ADD);
     
    loadPalettes();
    
    reset(false);
  }
  
  public void keyPressed() {
    if (key == 'a' || key == 's') {
      // 'a' keeps the previous chosen colors and 's' picks new ones; either way, the steps frames
      // are drawn at once and the sketch is then paused.
      reset(key == 'a');
      drawLoop();
      pause = true;
    }
    if (key == ' ') {
      System.out.println(currentPalette.name);
    }
  }
  
  public void drawLoop() {
    for (int i = 0; i < steps; i++) {
      draw();
    }
  }
  
  public void mouseClicked() {
    if (mouseButton == LEFT) {
      reset(false);
    } else if (mouseButton == CENTER) {
      // draw returns at once while paused, so pause must be cleared first or drawLoop would draw
      // nothing.
      pause = false;
      drawLoop();
      pause = true;
    } else if (mouseButton == RIGHT) {
      pause = !pause;
    }
  }
  
  public void reset(boolean keepHue) {
    if (!keepHue) {
      // random(n) returns a value in [0, n), so the cast always gives a valid index, provided at
      // least one palette was loaded.
      int paletteIndex = (int)random(palettes.size());
      currentPalette = palettes.get(paletteIndex);
      
      ArrayList<Integer> colors = currentPalette.colors;
      chosenColors = new ArrayList<Integer>();
      chosenColors.add(colors.get((int)random(0,currentPalette.colors.size())));
      chosenColors.add(colors.get((int)random(0,currentPalette.colors.size())));
      // Half the time the two picks, which may be the same color, are replaced by the whole
      // palette.
      if (random(1) > 0.5f) {
        chosenColors = colors;
      }
    }
    wipers.clear();
    
    int count = (int)random(wiperCountMin,wiperCountMax + 1);
    for (int i = 0; i < count; i++) {
      wipers.add(new Wiper());
    }
    // A fresh seed gives each reset different motion.
    noiseSeed((int)random(0,100000000));
    background(0);
    strokeWeight(1);
    
    pause = false;
    frameNumber = 0;
    
    useLocking = random(1) < 0.5f;
    wrap = random(1) < 0.5f;
    
  }
  
  public void draw() {
    if (pause) return;
    frameNumber++;
    for (Wiper wiper : wipers) {
      wiper.update();
    }
  }
  
  class Wiper
  {
    PVector position;
    int r;
    float length;
    float angle;
    int c;
    boolean locked;
    
    Wiper() {
      position = new PVector(random(0,width),random(0,height));
      r = (int)random(0,1000000000);
      length = random(100,300);
      c = chosenColors.get((int)random(0,chosenColors.size()));
      angle = random(0,2*PI);
      locked = useLocking && random(1) < 0.5f;
    }
    
    public void update() {
      int f = frameNumber;
      
      // locked wipers always sample the noise at time 0, so they drift at a constant rate
      if (locked) f = 0;
      // noise returns 0 to 1, so times 2 minus 1 spans -1 to 1, and the angle turns at most 0.5
      // radians a frame; the second argument keeps angle, x and y on separate noise tracks, and r
      // separates wipers.
      angle += (noise(f*angleChangeRate,0,r)*2-1)*angleChangeSpeed;
      
      position.x += (noise(f*positionChangeRate,1,r)*2-1)*positionChangeSpeed;
      position.y += (noise(f*positionChangeRate,2,r)*2-1)*positionChangeSpeed;
      
      if (wrap) {
      // One width or height is enough, since a position moves at most 2 pixels a frame.
      if (position.x < 0) position.x += width;
      if (position.x > width) position.x -= width;
      if (position.y < 0) position.y += height;
      if (position.y > height) position.y -= height;
      } else {
        position.x = clamp(position.x,0,width);
        position.y = clamp(position.y,0,height);
        
      }
      
      float x1 = position.x;
      float y1 = position.y;
      // The far end lies 100 to 300 pixels away and may fall off the canvas.
      float x2 = x1 + cos(angle)*length;
      float y2 = y1 + sin(angle)*length;
      
      stroke(c,alpha);
      line(x1,y1,x2,y2);
    }
    
  }
  
  public void loadPalettes() {
    XML xml = loadXML(paletteFileName+".xml");
    XML[] children = xml.getChildren("palette");
    for (XML child : children) {
      Palette palette = new Palette();
      XML[] xcolors = child.getChild("colors").getChildren("hex");
      String[] widths = null;
      // Each comma-separated weight pairs with the hex color at the same position.
      if (!ignoreWidth) widths = child.getChild("colorWidths").getContent().split(",");
      
      String title = child.getChild("title").getContent();
      palette.name = title;
      
      int widthIndex = 0;
      for (XML xcolor : xcolors) {
        // prefix full opacity to the RGB hex value
        int c = unhex("FF"+xcolor.getContent());
        float w = 1.0f;
        if (widths != null) w = Float.parseFloat(widths[widthIndex]);
        widthIndex++;
        palette.addColor(c,w);
      }
      palettes.add(palette);
    }
  }
  
  class Palette
  {
    ArrayList<Integer> colors = new ArrayList<Integer>();
    ArrayList<Float> widths = new ArrayList<Float>();
    float totalWidth = 0;
    String name;
    
    public void addColor(int c, float w) {
      colors.add(c);
      widths.add(w);
      totalWidth += w;
    }
    
    /**
     * Weighted pick: for widths 1, 2, 1 and value 2.5, index 0 leaves 1.5, which is below 2, so
     * index 1 is chosen. The loop bound stops at the last color.
     */
    public int randomColor() {
      if (colors.size() == 0) return color(0,0,0,0);
      float value = random(totalWidth);
      int index = 0;
      while (index + 1 < colors.size()) {
        float currentWidth = widths.get(index);
        if (value < currentWidth) break;
        value -= widths.get(index);
        index++;
      }
      return colors.get(index);
    }
  }
  
  public float clamp(float value, float low, float high) {
    return max(low,min(value,high));
  }
  
  public int clamp(int value, int low, int high) {
    return max(low,min(value,high));
  }
  
  public float mapClamp(float value, float fromLow, float fromHigh, float toLow, float toHigh) {
    // Clamping first keeps the result inside the target range, so 15 mapped from 0–10 to 0–100
    // gives 100.
    value = max(fromLow,min(value,fromHigh));
    return map(value,fromLow,fromHigh,toLow,toHigh);
  }

  /**
   * Outside the Processing editor, size must be called in settings.
   */
  public void settings() {  size(768, 768, P2D); }

  static public void main(String[] passedArgs) {
    // The sketch class name is passed first so PApplet.main knows which sketch to launch.
    String[] appletArgs = new String[] { "s042_wipers" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
