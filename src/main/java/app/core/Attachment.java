/*
 * Describes one message attachment by its number, type, size, file name, content id and display
 * priority.
 */
package app.core;

public class Attachment {

    public int number;
    public long size = -1;
    public int type = -1;
    public String fileName = null;
    public String contentId = null;
    public int priority = -1;

    public boolean inline = false;

    public Attachment (int type, int number, long size, String name)
    {
        this.number = number;
        this.type = type;
        this.size = size;
        // The name argument is stored as contentId; fileName stays null until setFileName is
        // called.
        this.contentId = name;
    }

    /**
     * Only the number is set, so size, type and priority stay -1 until set.
     */
    public Attachment (int number){
        this.number = number;
    }

    public void setSize(long size) {this.size = size;}

    public void setFileName(String fileName) { this.fileName = fileName;}

    public void setPriority(int priority) {this.priority = priority;}
}
