/*
 * XPButton is a button whose background comes from one of three sets of class-path images (tiny,
 * small and large), loaded once when the class is initialised, with an icon centred on top.
 * setImage picks the set by comparing the new image's size with the tiny and small normal images.
 * paint first draws a background chosen from the selected, pressed and hover state, then one icon
 * variant. getPreferredSize uses the chosen base image's size whenever backgrounds are drawn. The
 * state flags and icon variants it reads come from the base button.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import prineto.util.OS;

/**
 * This class is used to create a common XP button
 */
public class XPButton extends ButtonBase {
    /**
     * Shared by every button: each size has a normal, selected, default and pressed image, and
     * setImage copies one whole set into the instance fields below.
     */
    private static Image smallNormal, smallSelected, smallDefault, smallPressed, largeNormal, largeSelected, largePressed, largeDefault, tinyNormal, tinySelected, tinyDefault, tinyPressed;

    private Image baseImage;
    /**
     * This initializer runs after static initialisation, so it gets the loaded small pressed
     * image; the constructors set the other three fields but not this one.
     */
    private Image pressedImage = smallPressed;
    private Image rolloverImage;
    private Image idleImage;

    static {
        // Any load that throws skips all later assignments, so those images stay null.
        try {
            if (OS.isWindowsXPTheme()) {
                smallNormal = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21.jbm");
                smallSelected = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21_selected.jbm");
                smallDefault = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21.jbm");
                smallPressed = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21_down.jbm");

                largeNormal = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42.jbm");
                largeSelected = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42_selected.jbm");
                largePressed = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42_down.jbm");
                largeDefault = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42.jbm");
        
                tinyNormal = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15.jbm");
                tinySelected = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15_selected.jbm");
                tinyPressed = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15_down.jbm");
                tinyDefault = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15.jbm");
             } else {
                smallNormal = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21.jbm");
                smallSelected = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21_selected.jbm");
                smallPressed = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21_down.jbm");
                smallDefault = ImageLoader.getClassPathImage("prineto/img/xpbutton21x21.jbm");

                largeNormal = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42.jbm");
                largeSelected = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42_selected.jbm");
                largePressed = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42_down.jbm");
                largeDefault = ImageLoader.getClassPathImage("prineto/img/xpbutton42x42.jbm");
        
                tinyNormal = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15.jbm");
                tinySelected = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15_selected.jbm");
                tinyPressed = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15_down.jbm");
                tinyDefault = ImageLoader.getClassPathImage("prineto/img/xpbutton15x15.jbm");
            }
        } catch(Exception e) {
            System.err.println("XPButton failed loading images.");
        }
    }

    /**
     * Constructs an XPButton with no text
     */
    public XPButton() {
        this(true, null, null);
    }

    /**
     * Construct an XPButton with the given image
     * @param i Image to display on the button
     */
    public XPButton(Image i) {
        this(true, i, null);
    }

    /**
     * Construct an XPButton with the given image and no text.
     * @param fitText Passed on to the base button
     * @param i image to display on the button
     */
    public XPButton(boolean fitText, Image i) {
        this(fitText, i, null);
    }

    /**
     * Construct an XPButton with no image and no text.
     * @param fitText Passed on to the base button
     */
    public XPButton(boolean fitText) {
        this(fitText, null, null);
    }

    /**
     * Construct an XPButton with the given text and image.
     * @param fitText Passed on to the base button
     * @param i image to display on the button
     * @param text text to display in the button
     */
    public XPButton(boolean fitText, Image i, String text) {
        super(fitText, i, text);
        
        // New buttons start with the small set until setImage picks another.
        baseImage = smallNormal;
        rolloverImage = smallSelected;
        idleImage = smallDefault;
    }

    /**
     * Sets the image and picks the background images whose size fits it.
     */
    public void setImage(Image i) {
        super.setImage(i);
        
        if (i != null) {
        
            // An image no larger than the small normal image in both dimensions and no smaller
            // than the tiny one in both dimensions gets the small set. One that fits the small
            // image but is smaller than the tiny one in either dimension gets the tiny set.
            // Anything larger than the small image gets the large set. For example, with a 21 by
            // 21 small image and a 15 by 15 tiny one, a 16 by 10 image picks tiny and a 30 by 10
            // image picks large. An Image reports -1 for a dimension it does not know yet, so such
            // an image falls into the tiny set.
            if (i.getWidth(this) <= smallNormal.getWidth(this) && i.getHeight(this) <= smallNormal.getHeight(this)) {

                if (i.getWidth(this) >= tinyNormal.getWidth(this) && i.getHeight(this) >= tinyNormal.getHeight(this)) {
                    baseImage = smallNormal;
                    rolloverImage = smallSelected;
                    idleImage = smallDefault;
                    pressedImage = smallPressed;
                } else {
                    baseImage = tinyNormal;
                    rolloverImage = tinySelected;
                    idleImage = tinyDefault;
                    pressedImage = tinyPressed;
                }
                } else {
                baseImage = largeNormal;
                rolloverImage = largeSelected;
                idleImage = largeDefault;
                pressedImage = largePressed;
            }
            
            
        }
    }

    /**
     * This only delegates, so hover painting depends on paint reading mouseOver.
     */
    public void setHovered(boolean h) {
        super.setHovered(h);
    }

    public void paint(Graphics g) {
        // With no icon the size is zero, so the computed position is just the centre of the
        // bounds. For example, bounds 21 wide and an icon 16 wide give x = (21 - 16) / 2 = 2 by
        // integer division.
        Dimension imageSize = icon != null ? new Dimension(icon.getWidth(this), icon.getHeight(this)) : new Dimension();
        Rectangle bounds = getBounds();
        Point imagePos = new Point((bounds.width - imageSize.width) / 2, (bounds.height - imageSize.height) / 2);

        // first paint the backgrounds
        
        if (drawBackground && isEnabled()) {
            
            // Backgrounds are chosen in priority order: a selected button shows the pressed image
            // only while armed, pressed, under the mouse and in mode 0, and the rollover image
            // otherwise. An unselected button pressed under the mouse shows the pressed image. A
            // hovered button with rollover enabled shows the idle image. In every other case no
            // background is drawn, and baseImage is never painted here.
            if (selected) {
                
                if (armed && super.pressed && mouseOver && mode == 0) {
                    g.drawImage(pressedImage, 0, 0, this);
                } else {
                    g.drawImage(rolloverImage, 0, 0, this);
                }
                
            } else if (super.pressed && mouseOver) {
                        
                g.drawImage(pressedImage, 0, 0, this);
                
            } else if (mouseOver && !selected && rolloverEnabled) {
                
                g.drawImage(idleImage, 0, 0, this);
                
            } 

        }

        // and then paint the image
        
        if(icon != null) {
            
            // A disabled button shows the disabled selected icon only when it is selected and a
            // selected icon exists; every other disabled case uses the disabled icon.
            if(!isEnabled()) {
                
                if (selected && selectedIcon != null) {
                    g.drawImage(disabledSelectedIcon, (int)imagePos.getX(), (int)imagePos.getY(), this);
                } else {
                    g.drawImage(disabledIcon, (int)imagePos.getX(), (int)imagePos.getY(), this);
                }
                
            } else if(selected && selectedIcon != null) {
                
                // The pressed icon replaces the selected icon under the same four conditions that
                // pick the pressed background for a selected button.
                if (armed && super.pressed && mouseOver && mode == 0) {

                    g.drawImage(pressedIcon, (int)imagePos.getX(), (int)imagePos.getY(), this);
                    
                } else {
                    g.drawImage(selectedIcon, (int)imagePos.getX(), (int)imagePos.getY(), this);
                }
                
            } else if(pressedIcon != null && super.pressed && mouseOver) {
                
                g.drawImage(pressedIcon, (int)imagePos.getX(), (int)imagePos.getY(), this);
                
            } else if (mouseOver && !selected && rolloverEnabled && rolloverIcon != null) {

                g.drawImage(rolloverIcon, (int)imagePos.getX(), (int)imagePos.getY(), this);
                
            } else {
                
                g.drawImage(icon, (int)imagePos.getX(), (int)imagePos.getY(), this);
                
            }
            
        }

    }

    /**
     * When backgrounds are drawn, the preferred size follows the set chosen in setImage, so the
     * button is exactly as large as its background image.
     */
    public Dimension getPreferredSize() {
        
        if (drawBackground) {
            return new Dimension(baseImage.getWidth(this), baseImage.getHeight(this));
        } else {
            return super.getPreferredSize();
        }

    }
    
    public static void main(String[] args) {
    }
}
