package jopt;

import java.util.LinkedList;

//This class represents a block of areas with a common width and height;
//movable tells whether the block may be moved.
class Block { 
    int width;
    int height;

    boolean movable;

    int accessCount;

    /**
     * Untyped list holding the areas that share this block's width and height.
     */
    LinkedList areas;
}
