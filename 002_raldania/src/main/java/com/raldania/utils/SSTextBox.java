package com.raldania.utils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Cuadro de texto.
 * Permite introducir texto mientras el juego está en ejecución.
 */
public class SSTextBox{
  private static final long WAITING_TIME = 1000; // si apretamos más de una tecla de forma continuada se pone la segunda letra
  
  public int width = 0; // dimensiones del recuadro de texto en pixel
  public int height = 0; // dimensiones del recuadro de texto en pixel
  private int borderSize = 2; //tamaño del recuadro
  private int colorBorder = 0; //color del recuadro
  private int colorBackground = 0xFFFFFF; //color de fondo del recuadro
  private SSFont font = null; //fuente cargada
  private StringBuffer text = null;
  private long lastKeyPressed = 0; // milisegundos de la última tecla pulsada
  private int posLetter = 0; // última letra apretada
  private int indexLast = 0; // último caracter apretado
  private char[][] letters = null;
  private char[] alphabet = null;
  
  
  /**
   * Constructor del TextBox
   * @param _font - fuente a utilizar
   * @param maxChars - máximo número de caracteres en el campo de texto
   */
  public SSTextBox (SSFont _font, int maxChars) {
    this.font = _font;
    this.text = new StringBuffer(maxChars);
    // Room for maxChars+1 widths of "W" plus character spacing, plus 5 border widths.
    this.width = (maxChars+1)*(this.font.getLineWidth("W".toCharArray())+this.font.getCharSpacing())+borderSize*5;
    // The font height plus 2 border widths above and below, matching the 2*borderSize inset used
    // by paint.
    this.height = this.font.getFontHeight()+4*borderSize;
    setAlphabet(" 0+()[]","1.,@!?","ABC2","DEF3","GHI4","JKL5","MNO6","PQRS7","TUV8","WXYZ9");
  }
  
  /**
   * Modifica el alfabeto que se usa para las teclas del 0 al 9
   * @param _key0 Caracteres para la tecla 0
   * @param _key1 Caracteres para la tecla 1
   * Desde _key2 a _key9 lo mismo que el 0 y 1
   */
  public void setAlphabet(String _key0, String _key1, String _key2, String _key3, String _key4, String _key5, String _key6, String _key7, String _key8, String _key9) {
    // Each key's characters must be non-empty: keyPressed reads index 0 and uses the length as a
    // modulus.
    this.letters = new char[10][];
    letters[0] = _key0.toCharArray();
    letters[1] = _key1.toCharArray();
    letters[2] = _key2.toCharArray();
    letters[3] = _key3.toCharArray();
    letters[4] = _key4.toCharArray();
    letters[5] = _key5.toCharArray();
    letters[6] = _key6.toCharArray();
    letters[7] = _key7.toCharArray();
    letters[8] = _key8.toCharArray();
    letters[9] = _key9.toCharArray();
  }
  
  /**
   * Coloca el tamaño del recuadro del TextBox
   * @param _width - anchura total en pixel
   * @param _height - alto total en pixel
   * @param _borderSize - tamaño del recuadro
   */
  public void setSize(int _width, int _height, int _borderSize) {
    this.width = _width;
    this.height = _height;
    this.borderSize = _borderSize;
  }
  
  /**
   * Coloca los colores para el fondo y para el texto
   * @param _colorBackground Color del recuadro del TextBox
   * @param _colorBorder Color del borde del recuadro del TextBox
   */
  public void setColor(int _colorBackground, int _colorBorder) {
    this.colorBackground = _colorBackground;
    this.colorBorder = _colorBorder;
  }
  
  /**
   * Devuelve el texto que se ha escrito
   * @return String con el texto totalmente escrito
   */
  public String getText() {
    return this.text.toString();
  }
  
  /**
   * Comprueba los elementos pulsados por el jugador en el Text Box
   * @param key Elemento pulsado por el jugador
   */
  public void keyPressed(char key) {
    int index;
    // Numeric keys arrive as the characters '0'..'9', which equal Canvas.KEY_NUM0..KEY_NUM9.
    if((key >= (char)Canvas.KEY_NUM0) && (key <= (char)Canvas.KEY_NUM9)) {
      index = key - (char)Canvas.KEY_NUM0;
      // The same key within WAITING_TIME cycles the last character instead of appending. Pressing
      // 2 gives A, B, C, 2, then wraps back to A.
      if ((System.currentTimeMillis() < (this.lastKeyPressed+WAITING_TIME)) && (index == this.indexLast)) {
        this.posLetter = (this.posLetter+1)%letters[index].length;
        this.text.setCharAt(text.length()-1, this.letters[index][this.posLetter]);
      } else if (text.length() >= text.capacity()) {
        return;
      } else {
        this.indexLast = index;
        this.posLetter = 0;
        this.text.append(this.letters[index][this.posLetter]);
      }
      this.lastKeyPressed = System.currentTimeMillis();
    } else if ((key == SSKeyboard.LEFT_ARROW) || (key == SSKeyboard.CLEAR_KEY)) {
      if (text.length() > 0)
        text.deleteCharAt(text.length()-1);
      // A reset timer makes the next key press append a character instead of cycling.
      this.lastKeyPressed = 0;
    } else if (key == SSKeyboard.RIGHT_ARROW) {
      // Confirms the current letter, so the same key starts a new one.
      this.lastKeyPressed = 0;
    }
  }	
  
  /**
   * Pinta el TextBox
   * @param g Grahphics donde realizar el dibujado
   * @param x Posición x donde se quiere pintar la parte superior-izquierda
   * @param y Posición y donde se quiere pintar la parte superior-izquierda
   */
  public void paint(Graphics g, int x, int y) {
    /* RECUADRO */
    g.setClip(x, y, this.width+1, this.height+1);
    g.setColor(this.colorBorder);
    g.fillRect(x, y, this.width, this.height);
    g.setColor(this.colorBackground);
    g.fillRect(x+this.borderSize, y+this.borderSize, this.width-2*this.borderSize, this.height-2*this.borderSize);
    
    /* TEXTO DENTRO DEL RECUADRO */
    // cursor intermitente
    if (((System.currentTimeMillis()/500)%2) == 0) {
      g.setColor(this.colorBorder);
      // The cursor sits one border width after the text, which starts at 2*borderSize. It blinks
      // every 500 ms.
      g.fillRect(x+this.font.getLineWidth(text.toString().toCharArray())+3*borderSize, y+2*borderSize, borderSize, height-4*borderSize);
    }
    
    // texto escrito
    this.font.drawString(g, this.text.toString().toCharArray(), x+2*borderSize, y+2*borderSize, Graphics.LEFT | Graphics.TOP);
  }
}
