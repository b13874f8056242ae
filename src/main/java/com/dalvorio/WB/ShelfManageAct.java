/*
 * Runs a screen for managing bookshelves in two modes. In the shelf list (adapter type 0), each
 * shelf can be renamed, deleted, merged into another or dragged to a new position. In the book
 * list (type 1), the books of one shelf or of a search can be checked and then moved or deleted
 * from a bottom bar. doShelfSearch switches to the book list and the back key switches back, while
 * shelfBooks, shelfSelected, counts, curShelf, curKey and isShelfSearch carry state between the
 * adapter, the dialogs and the listeners. With the "selectBooks" extra, the screen returns the
 * checked books to its caller instead.
 */
package com.dalvorio.WB;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.components.ArchiveReader;
import com.dalvorio.components.PopupMenuHelper;
import com.dalvorio.components.SdCardAccess;
import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.seekbooks.ActivityMain;
import com.brirator.aaa.AppConfig;
import com.brirator.aaa.BookDatabase;
import com.facebook.drawee.drawable.ScalingUtils;
import com.brirator.aaa.FileUtils2;
import com.xueyue.shuban.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ShelfManageAct extends SwipeBaseHeaderActivity implements View.OnClickListener {
    /**
     * Holds the live instance; onCreate finishes any earlier one before replacing it, so one
     * screen stays open.
     */
    public static ShelfManageAct selfPref;
    View searchB, bottomLay;
    TextView deleteB, moveB,allB,reverseB;
	TextView titleTv;
    /**
     * shelfSelected holds the checked records and shelfBooks holds the rows of the book list.
     * Membership is tested with contains and remove, so it relies on the records' equality.
     */
    ArrayList<BookDatabase.BookRecord> shelfSelected=new ArrayList<>(), shelfBooks;
    RecyclerView rv;
    /**
     * Chosen index shared by the single-choice dialogs of moveShelfSelected and onDelete; each
     * dialog resets it before showing.
     */
    int target;
    /**
     * Book count per shelf name for the shelf rows. Setting it to null makes the next
     * createAdapter(0) query every shelf again.
     */
    HashMap<String, Integer> counts;
    boolean isForSelectBook;
    /**
     * True while the book list is shown. It changes row spacing, turns off dragging and shows each
     * book's shelf name.
     */
    boolean isShelfSearch;
    /**
     * curShelf is null when the book list came from a search key rather than from tapping a shelf.
     */
    String curShelf, curKey;
    /**
     * Set by onMove and cleared by clearView, so the full refresh runs once per drag rather than
     * once per step.
     */
    boolean dragMoved;
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (AppConfig.needRestart) {startActivity(new Intent(this, ShelfManageAct.class));finish();}
        if (requestCode == 20209 && resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
            if (pickedDir.findFile("Android") == null && pickedDir.findFile("LOST.DIR") == null) {
                SelectFileAct.requestGrantSD(this);
            } else {
            	SdCardAccess.saveTreeUri(treeUri);
                if (android.os.Build.VERSION.SDK_INT >= 19)
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finishes the previous instance before the static reference is overwritten.
        if (!FileUtils2.isNull(selfPref)) selfPref.finish();
        selfPref = this;
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_shelf_manage);

        //header
        searchB = findViewById(R.id.searchB);searchB.setVisibility(View.VISIBLE);
        searchB.setOnClickListener(this);
        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.head_button1).setOnClickListener(this);
        findViewById(R.id.head_progress).setVisibility(View.GONE);
        titleTv=findViewById(R.id.head_title);
        ( (TextView)findViewById(R.id.head_button1)).setText(R.string.xinjianshujia);

        //bottom buttons
        bottomLay = findViewById(R.id.moveLay);bottomLay.setBackgroundColor(AppConfig.getBarColor());      
        moveB = (TextView)findViewById(R.id.move);
        deleteB = (TextView)findViewById(R.id.delete);
        allB= (TextView)findViewById(R.id.all);
		reverseB= (TextView)findViewById(R.id.reverse);
        moveB.setOnClickListener(this);
        deleteB.setOnClickListener(this);
		allB.setOnClickListener(this);
        reverseB.setOnClickListener(this);

        rv=(RecyclerView)findViewById(R.id.resultRecyclerview);
        rv.setBackgroundColor(AppConfig.getListBackgroundColor());
        rv.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        // Starts in the shelf list, which also fills counts on the first call.
        createAdapter(0);
        
        //set drag item
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ShelfDragItem());
        itemTouchHelper.attachToRecyclerView(rv);
        
        //is for select book or not
        isForSelectBook=getIntent().getBooleanExtra("selectBooks",false);
        findViewById(R.id.selectTip).setVisibility(isForSelectBook?View.VISIBLE:View.GONE);
        findViewById(R.id.tipTv).setVisibility(isForSelectBook?View.GONE:View.VISIBLE);

		//search key
		if (getIntent().hasExtra("key")) {
			doShelfSearch(null,getIntent().getStringExtra("key"));
			findViewById(R.id.tipTv).setVisibility(View.GONE);
		}
    }

    /**
     * Swaps in a fresh adapter for the given mode, so ShelfsAdapter.type never changes after
     * construction. The decoration is added only while no adapter is set, because each
     * addItemDecoration call stacks another offset. The offset reads isShelfSearch at layout time:
     * 1px between search rows and 8dp otherwise.
     */
    private void createAdapter(int type){
        if (type==0 && counts==null) getShelfBookCount();
        if (rv.getAdapter()==null)
            rv.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.top=isShelfSearch? 1:AppConfig.dip2px(8);
                }
            });
        rv.setAdapter(new ShelfsAdapter(type));
        bottomLay.setVisibility(type==1? View.VISIBLE : View.GONE);
        if (type==0) titleTv.setText(R.string.shujiaguanli);
        showSelectCount();
		findViewById(R.id.tipTv).setVisibility(type==0 && !isForSelectBook? View.VISIBLE : View.GONE);
    }
    
    /**
     * Clears the selection, loads the matching "favorite" books and shows them as the book list.
     * The title joins the shelf and the key. For example, shelf "A" with key "x" gives "A (搜索:
     * x)", and a null shelf leaves only the search part. A toast reports the number of books
     * found.
     */
    private void doShelfSearch(String shelf,String key){
        isShelfSearch=true;curShelf=shelf;
        curKey=key;
        shelfSelected.clear();
        shelfBooks= BookDatabase.getBooks("favorite",curShelf,curKey, false);
        createAdapter(1);
        titleTv.setText((shelf!=null? shelf+" " : "")+(key!=null? "(搜索: "+key+")":""));
        FileUtils2.showToast(this,getString(R.string.shujishu)+shelfBooks.size());
    }

    /**
     * Runs one count query per configured shelf.
     */
    private void getShelfBookCount() {
        counts=new HashMap<>();
        for (String shelf : AppConfig.getShelves()) {
            counts.put(shelf, BookDatabase.getShelfBookCount(shelf));
        }
    }

    /**
     * Ignores a blank or already existing name. The new shelf is entered into counts with 0, so
     * its row can bind without a recount.
     */
    private void addShelf() {
        final EditText et=new EditText(this);
        et.setSingleLine();
        new PopupMenuHelper.DialogBuilder(this).setTitle(R.string.xinjianshujia).setCustomView(et).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which){
					String s=et.getText().toString().trim();
					if (s.length()>0 && !AppConfig.getShelves().contains(s)) {
						AppConfig.addShelf(s);
						if (counts!=null) counts.put(s,0);
						rv.getAdapter().notifyDataSetChanged();setResult(RESULT_OK);
						WB.notifyShelfListChanged();
					}}}
        ).setNegativeButton(R.string.cancel,null).show();
    }

    /**
     * Trims the name and ignores a blank one. A target equal to curShelf shows an alert and moves
     * nothing. The moved books leave shelfBooks and the selection is emptied. counts is set to
     * null so the shelf list recounts when it is shown again. addShelf registers a name typed in
     * the new-shelf dialog.
     */
    private void moveBooksToShelf(String target){
		target=target.trim();
        if (FileUtils2.isBlank(target)) return;
        if (target.equals(curShelf))
            { FileUtils2.showAlert(this,getString(R.string.weiyidong),getString(R.string.yuyuanshujiaxiangtong));return;}
        BookDatabase.moveBooksToShelf(shelfSelected,target);
        for (BookDatabase.BookRecord bi : shelfSelected) shelfBooks.remove(bi);
        shelfSelected.clear();
        showSelectCount();counts=null;
        rv.getAdapter().notifyDataSetChanged();
        FileUtils2.showToast(this,"已移动到"+target);
        AppConfig.addShelf(target);setResult(RESULT_OK);
        WB.notifyShelfListChanged();
    }

    /**
     * Nothing happens without a selection. The preselected entry skips the current shelf only when
     * it is first. For example, with shelves [A, B] and curShelf A, target starts at 1; with a
     * single shelf it stays 0. The neutral button asks for a new shelf name and passes it to
     * moveBooksToShelf.
     */
    private void moveShelfSelected() {
        if (shelfSelected.size()==0) return;
        final String[] items = AppConfig.getShelves().toArray(new String[AppConfig.getShelves().size()]);
        target=items.length<=1 || !items[0].equals(curShelf) ? 0 : 1;
        PopupMenuHelper.DialogBuilder builder = new PopupMenuHelper.DialogBuilder(this);
        builder.setTitle(R.string.yidongdao).setSingleChoiceItems(items, target,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which) {target=which;}
        }).setPositiveButton(R.string.move,new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which) {
            moveBooksToShelf(items[target]);
        }}).setNegativeButton(R.string.cancel,null)
        .setNeutralButton(R.string.xinjianshujia,new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which){
            final EditText et=new EditText(ShelfManageAct.this);
            et.setSingleLine();et.setText("");
            new PopupMenuHelper.DialogBuilder(ShelfManageAct.this).setTitle(getString(R.string.yidongdaoxinshujia)).setCustomView(et).setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which){
                        moveBooksToShelf(et.getText().toString());
                    }}
            ).setNegativeButton(R.string.cancel,null).show();
        }}).show();
    }

    /**
     * Asks for confirmation, with a checkbox that also deletes each book's file.
     */
    private void deleteShelfSelected() {
        if (shelfSelected.size()==0) return;
        final CheckBox cb = new CheckBox(this);
        cb.setTextSize(14);cb.setText(R.string.tongshishangchuwenjian);
        String msg=getString(R.string.quanrenyichushuji);
        new PopupMenuHelper.DialogBuilder(this).setTitle(msg).setCustomView(cb).setPositiveButton(getString(R.string.delete),
                new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog,int which){
                boolean deleteDrm=false;
                SelectFileAct.sd_grant_dlg=null;
                // The loop runs backwards because each record is removed from shelfSelected as it
                // goes, and this keeps the indices still to visit valid. sd_grant_dlg is cleared
                // first. If a file deletion sets it, the loop stops and the remaining books stay
                // selected and in the database. The transaction wraps every deleteBook call.
                BookDatabase.beginTransaction();
                for (int i=shelfSelected.size()-1;i>=0;i--){
                    BookDatabase.BookRecord bi=shelfSelected.get(i);
                    // deleteDrm becomes true if any deleteSingeBook call returned true, which
                    // triggers the extra toast after the loop.
                    if (cb.isChecked()) {if (SelectFileAct.deleteSingeBook(ShelfManageAct.this,bi.filename,false,null)) deleteDrm=true;}
                    if (SelectFileAct.sd_grant_dlg!=null) break;//request grant sd quit
                    BookDatabase.deleteBook(bi);shelfBooks.remove(bi);shelfSelected.remove(bi);
                }
                BookDatabase.endTransaction();
                if (deleteDrm) FileUtils2.showToast(ShelfManageAct.this,getString(R.string.yishanchutishi));
                showSelectCount();
                counts=null;
                rv.getAdapter().notifyDataSetChanged();
                WB.notifyShelfListChanged();
            }}).setNegativeButton(R.string.cancel,null).show();	
    }
    
    /**
     * In select mode the move button becomes the confirm button with the count, e.g. " (3)". The
     * delete, select-all and invert buttons are hidden. Otherwise the delete button shows only
     * while something is checked.
     */
    private void showSelectCount(){
		if (isForSelectBook) {
			deleteB.setVisibility(View.GONE);
			reverseB.setVisibility(View.GONE);
			allB.setVisibility(View.GONE);
			moveB.setText(AppConfig.localize("点这里确认选择书籍")
                        +(shelfSelected.size()==0? "" : " ("+shelfSelected.size()+")"));
        }else{
            deleteB.setVisibility(shelfSelected.size()==0? View.GONE : View.VISIBLE);
            moveB.setText(getString(R.string.move)+(shelfSelected.size()==0? "" : " ("+shelfSelected.size()+")"));
        }
	}

	
/**
 * Binds shelf names (type 0) or shelfBooks records (type 1) into ShelfRvViewHolder rows.
 */
class ShelfsAdapter extends RecyclerView.Adapter{
    int type;
	public ShelfsAdapter(int t) {type=t;}
    @Override
    public int getItemCount() {
        return (type==0? AppConfig.getShelves() : shelfBooks).size();//if shelf manage
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ShelfRvViewHolder vh= (ShelfRvViewHolder) holder;
        vh.position=position;
        if (type==0) {
            String name=AppConfig.getShelves().get(position);
            vh.title.setText(name);
            vh.count.setText("("+counts.get(name)+")");

            // The shelf name rides on each button's tag, so one shared listener serves every row.
            vh.rename.setTag(name);vh.delete.setTag(name);vh.combine.setTag(name);
            vh.rename.setOnClickListener(onRename);
            vh.delete.setOnClickListener(onDelete);
            vh.combine.setOnClickListener(onCombine);
        }else{  //in
            BookDatabase.BookRecord book= shelfBooks.get(position);
            vh.title.setText(book.name+(FileUtils2.isEmpty(book.author)?"":" - "+book.author));
            getIconDrawable(vh.iv,book.filename,AppConfig.getFileIconRes(book.filename));
            
            // The tag is set before setChecked because a recycled box still has onChecked
            // attached. That call then reports the state already held in shelfSelected, so the
            // listener adds or removes nothing.
            vh.check.setTag(book);vh.check.setChecked(shelfSelected.contains(book));vh.check.setOnCheckedChangeListener(onChecked);
            if (isShelfSearch) {
                vh.count.setText("("+book.shelf+")");
                vh.count.setVisibility(View.VISIBLE);
            }else vh.count.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with no parent; the holder sets its own RecyclerView layout params.
        View view = LayoutInflater.from(ShelfManageAct.this).inflate( R.layout.web_shelf_item, null);
        return new ShelfRvViewHolder(view,type);
    }
}

CompoundButton.OnCheckedChangeListener onChecked=new CompoundButton.OnCheckedChangeListener(){
    public void onCheckedChanged(CompoundButton v,boolean ck){    //list check box clicked
        BookDatabase.BookRecord bi=(BookDatabase.BookRecord) v.getTag();
        // In select mode, a book failing shudanAccept is unchecked again. The re-fired call with
        // ck false finds nothing to remove.
        if (isForSelectBook && ck && !shudanAccept(bi)) {v.setChecked(false);return;}
        if (ck && !shelfSelected.contains(bi)) shelfSelected.add(bi);
        if (!ck && shelfSelected.contains(bi)) shelfSelected.remove(bi);
        showSelectCount();
    }
};

//on rename
View.OnClickListener onRename=new View.OnClickListener(){ public void onClick(View v){
    // Moves every book of the old shelf to the new name. If that name already exists, the old
    // entry is dropped, which merges the two shelves. If not, the entry is renamed in place and
    // keeps its position. currentShelf follows the rename, and the new name is recounted.
    final String shelf=(String)v.getTag();final EditText et=new EditText(ShelfManageAct.this);
    et.setSingleLine();et.setText(shelf);
    new PopupMenuHelper.DialogBuilder(ShelfManageAct.this).setTitle("改名").setCustomView(et).setPositiveButton("确定",
          new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which){
          String s=et.getText().toString().trim();
          if (s.length()>0 && !shelf.equals(s)) {
              ArrayList<BookDatabase.BookRecord> bl= BookDatabase.getBooks("favorite",shelf,null,false);
              BookDatabase.moveBooksToShelf(bl,s);
              if (AppConfig.getShelves().contains(s)) AppConfig.getShelves().remove(shelf); else AppConfig.getShelves().set(AppConfig.getShelves().indexOf(shelf),s);
              if (shelf.equals(AppConfig.currentShelf)) AppConfig.currentShelf=s;
              AppConfig.saveShelves();counts.put(s,BookDatabase.getBooks("favorite",s,null,false).size());rv.getAdapter().notifyDataSetChanged();setResult(RESULT_OK);
              WB.notifyShelfListChanged();
          }}}
    ).setNegativeButton("取消",null).show();
}};

//on combine
View.OnClickListener onCombine=new View.OnClickListener(){ public void onClick(View v) {
    // Offers every shelf except this one as the target, with the first preselected. Its books move
    // there and the source shelf is deleted. currentShelf is redirected if needed and the target
    // is recounted. A shelf without books only shows a message.
    final String shelf=(String)v.getTag();
    final ArrayList<BookDatabase.BookRecord> bl= BookDatabase.getBooks("favorite",shelf,null,false);
    if (bl.size() > 0) {
        @SuppressWarnings("unchecked") 
        ArrayList<String> list=(ArrayList<String>)AppConfig.getShelves().clone();
        list.remove(shelf);final String[] items=list.toArray(new String[list.size()]);
        selected=0;
        new PopupMenuHelper.DialogBuilder(ShelfManageAct.this).setTitle("合并到").setSingleChoiceItems(items,0,
                new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which){ selected=which;}}
        ).setPositiveButton("合并",new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            // Index check against the shortened list, which is empty when only this shelf exists.
            if (selected>=0 && selected<=items.length-1) {
                BookDatabase.moveBooksToShelf(bl,items[selected]);
                AppConfig.deleteShelf(shelf);    //删除原来的
                if (shelf.equals(AppConfig.currentShelf)) AppConfig.currentShelf=items[selected];
                counts.put(items[selected],BookDatabase.getBooks("favorite",items[selected],null,false).size());
                rv.getAdapter().notifyDataSetChanged();setResult(RESULT_OK);
                WB.notifyShelfListChanged();
            }
        }}).setNegativeButton("取消",null).show();
    }else FileUtils2.showMessage(ShelfManageAct.this,shelf+"无可合并书籍");
}
// Choice of the combine dialog; it is reset to 0 each time the dialog opens to match the
// preselected entry.
int selected;   //for combine dlg
};

//on delete selected
View.OnClickListener onDelete=new View.OnClickListener(){ public void onClick(View v) {
    // Refuses to delete the last shelf. A shelf with books offers three choices: move them (a
    // second dialog picks the target through target), delete their records and then the shelf, or
    // cancel. An empty shelf is deleted without asking.
    if (AppConfig.getShelves().size()==1) {FileUtils2.showMessage(ShelfManageAct.this,"不能删除最后一个书架");return;}
    final String shelf=(String)v.getTag();
    final ArrayList<BookDatabase.BookRecord> bl= BookDatabase.getBooks("favorite",shelf,null, false);
    if (bl.size() > 0) {
        target=0;
        new PopupMenuHelper.DialogBuilder(ShelfManageAct.this).setTitle("删除" + shelf).setMessage("该书架里有" + bl.size() + "本书, 删除书架前是否移动这些书籍到其它书架?").setPositiveButton("移动",
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    @SuppressWarnings("unchecked") 
                    ArrayList<String> list=(ArrayList<String>)AppConfig.getShelves().clone();
                    list.remove(shelf);
                    final String[] items=list.toArray(new String[list.size()]);
                    new PopupMenuHelper.DialogBuilder(ShelfManageAct.this).setTitle("移动").setSingleChoiceItems(items, 0,
                            new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which) {target=which;}}
                    ).setPositiveButton("移动",new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        BookDatabase.moveBooksToShelf(bl, items[target]);
                        AppConfig.deleteShelf(shelf);    //删除原来的
                        if (shelf.equals(AppConfig.currentShelf)) AppConfig.currentShelf=items[target];
                        counts.put(items[target],BookDatabase.getBooks("favorite", items[target],null, false).size());
                        rv.getAdapter().notifyDataSetChanged();setResult(RESULT_OK);
                        WB.notifyShelfListChanged();
                    }}).setNegativeButton("取消",null).show();
                }}).setNeutralButton("直接删除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (BookDatabase.BookRecord bi:bl) BookDatabase.deleteBook(bi);
                deleteSelectedShelf(shelf);
            }}).setNegativeButton("取消",null).show();
    }else deleteSelectedShelf(shelf);
}
// Falls back to the first remaining shelf when the current one is deleted. At least one remains
// because onDelete refuses when only one exists.
private void deleteSelectedShelf(String shelf){
    AppConfig.deleteShelf(shelf);
    if (shelf.equals(AppConfig.currentShelf)) AppConfig.currentShelf= AppConfig.getShelves().get(0);
    counts.remove(shelf);rv.getAdapter().notifyDataSetChanged();setResult(RESULT_OK);
    WB.notifyShelfListChanged();
}
};

/**
 * Accepts a book only if its name and author are both non-blank and both pass
 * DiscussHelper.acceptBookAuthorTitle. Otherwise it shows a long toast centred on the screen.
 */
private boolean shudanAccept(BookDatabase.BookRecord bi){
	if (FileUtils2.isBlank(bi.name) || FileUtils2.isBlank(bi.author)) {
		FileUtils2.showToastAt(this,"没有书名或作者的书籍不能加入书单",Toast.LENGTH_LONG,Gravity.CENTER);
		return false;
	}
	if (!DiscussHelper.acceptBookAuthorTitle(bi.name) || !DiscussHelper.acceptBookAuthorTitle(bi.author)) {
		FileUtils2.showToastAt(this,"书单只支持中文书籍", Toast.LENGTH_LONG, Gravity.CENTER);
		return false;
	}
	return true;
}


@Override
public void onClick(View v) {
    if (v.getId()==R.id.head_back) finish();
    if (v.getId()==R.id.head_button1) addShelf();
    if (v==searchB) {
        final EditText et;
        et=new ClearableEditText(this);
        // Prefills the last key. The trimmed key is stored even when blank, but a blank key runs
        // no search. The search stays within curShelf, which is null after returning to the shelf
        // list.
        et.setText(AppConfig.lastShelfSearchKey);et.setSingleLine();
        new PopupMenuHelper.DialogBuilder(this).setTitle(AppConfig.getAppContext().getString(R.string.search)).setCustomView(et).setPositiveButton(R.string.ok,
              new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which){
              String key=et.getText().toString().trim();
              AppConfig.lastShelfSearchKey=key;
              if (FileUtils2.isBlank(key)) return;
              doShelfSearch(curShelf,key);
        }}).setNegativeButton(R.string.cancel,null).show();
    }
	if (v==allB){//全选
		// Replaces the selection with every row and rebinds so the boxes follow.
		shelfSelected.clear();shelfSelected.addAll(shelfBooks);
		showSelectCount();rv.getAdapter().notifyDataSetChanged();
	}
	if (v==reverseB){//反选
		// Toggles each row, e.g. with rows [a, b, c] and a checked, the selection becomes b and c.
		for (BookDatabase.BookRecord bi:shelfBooks) {
			if (shelfSelected.contains(bi)) shelfSelected.remove(bi);
			else shelfSelected.add(bi);
		}
		showSelectCount();rv.getAdapter().notifyDataSetChanged();
	}
    if (v==deleteB) deleteShelfSelected();
    if (v==moveB) {
		// Encodes each checked book as name, author, category and description joined by "#@1#".
		// For example, "N#@1#A#@1#C#@1#D" goes into the "selectedBooks" extra before the screen
		// closes with RESULT_OK.
		if (isForSelectBook) {
			ArrayList<String> list=new ArrayList<>();
			for (BookDatabase.BookRecord bi:shelfSelected) 
				list.add(bi.name+"#@1#"+bi.author+"#@1#"+bi.category+"#@1#"+bi.description);
			Intent intent=new Intent();
			intent.putStringArrayListExtra("selectedBooks",list);
			setResult(RESULT_OK,intent);
			finish();
		}else moveShelfSelected();
	}
}




/**
 * Shows or hides widgets by adapter type: rename, delete, combine and count for shelves, the
 * checkbox for books. position is written on each bind and read on click.
 */
class ShelfRvViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView title,count,rename,delete,combine;
    CheckBox check;
    SimpleDraweeView iv;
    int type,position;
    View base;

    public ShelfRvViewHolder(View itemView,int type) {
        super(itemView);this.type=type;
        base=itemView;itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT));
        title = ((TextView) itemView.findViewById(R.id.title));
        count = ((TextView) itemView.findViewById(R.id.count));
        rename = ((TextView) itemView.findViewById(R.id.rename));
        delete = ((TextView) itemView.findViewById(R.id.delete));
        combine = ((TextView) itemView.findViewById(R.id.combine));
        check = (CheckBox) itemView.findViewById(R.id.overflow1);
        iv = (SimpleDraweeView) itemView.findViewById(R.id.fileImage);
        
        title.setTextColor(AppConfig.getItemTextColor());
        title.setTextSize((type==0?16:14));
        rename.setVisibility((type==0?View.VISIBLE:View.GONE));
        count.setVisibility((type==0?View.VISIBLE:View.GONE));
        delete.setVisibility((type==0?View.VISIBLE:View.GONE));
        combine.setVisibility((type==0?View.VISIBLE:View.GONE));
        check.setVisibility((type==1?View.VISIBLE:View.GONE));
        // Book rows widen the title and get per-file icons on bind; shelf rows get a fixed folder
        // icon and padding.
        if (type==1) ( (LinearLayout.LayoutParams)title.getLayoutParams()).weight=5;
        else{
            iv.setImageURI(Uri.parse("res:///"+R.drawable.file));
            base.setPadding(AppConfig.dip2px(8),AppConfig.dip2px(8),AppConfig.dip2px(8),AppConfig.dip2px(8));
        }

        base.setBackgroundColor(AppConfig.getItemBackgroundColor());
        
        base.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (type==0) 
			doShelfSearch(AppConfig.getShelves().get(position),null);
        else {
            if (isForSelectBook)
                DiscussHelper.showShuPing(ShelfManageAct.this,shelfBooks.get(position).name,shelfBooks.get(position).author,"","");
            else if (ActivityMain.removeMissingBook(ShelfManageAct.this, shelfBooks.get(position), afterDeleteInvalidated))
                ActivityMain.openBookText(ShelfManageAct.this, shelfBooks.get(position).filename, 1);
        }
    }

    /**
     * Reloads shelfBooks with the same curShelf and curKey so the list drops the removed book.
     */
    ActivityMain.DeleteCallback afterDeleteInvalidated=new ActivityMain.DeleteCallback() { public void afterDelete(boolean deleteDrm) {
        shelfBooks= BookDatabase.getBooks("favorite",curShelf,curKey,false);
        rv.getAdapter().notifyDataSetChanged();
    }};
}


//shows the file's own image or cover if there is one, else defResId
void getIconDrawable(SimpleDraweeView iv, String fn, int defResId) {
    try {
        iv.setTag(fn);
        boolean shown=false;
        if (AppConfig.showFileIcons) {
            // Path is resolved through ArchiveReader before its extension is checked.
            String path=ArchiveReader.resolveArchivePath(fn,true);
            String ext=FileUtils2.getExtension(path);
            if (AppConfig.isImageFile(ext)) {iv.setImageURI(Uri.fromFile(new File(path)));shown=true;}
            else if (ext.equals(".apk")) {iv.setImageDrawable(AppConfig.getApkIcon(path));shown=true;}
            else if (AppConfig.hasBookCover(path)) {
                String s=AppConfig.getBookCoverFile(path);
                if (s.length()>1) {iv.setImageURI(Uri.fromFile(new File(s)));shown=true;}
            }
        }
        iv.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        if (!shown) iv.setImageURI(Uri.parse("res:///"+defResId));
    } catch (Exception e) {AppConfig.logError(e);}
}




/**
 * Lets shelves be reordered by vertical drag; swiping is turned off.
 */
class ShelfDragItem extends ItemTouchHelper.Callback{

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 in the book list turns dragging off there.
        if (!isShelfSearch) return makeMovementFlags(ItemTouchHelper.UP| ItemTouchHelper.DOWN,0);
        return 0;
    }
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Steps the shelf one place at a time so the shelves in between each shift by one. For
        // example, moving 0 to 2 in [A, B, C] gives [B, A, C] and then [B, C, A]. The order is
        // saved on every step.
        int pf=viewHolder.getAdapterPosition(), pt=target.getAdapterPosition();
        if (pf<pt) for (int i=pf;i<pt;i++) Collections.swap((AppConfig.getShelves()), i, i+1);
        else for (int i=pf;i>pt;i--) Collections.swap((AppConfig.getShelves()), i, i-1);
        AppConfig.saveShelves();
        rv.getAdapter().notifyItemMoved(pf, pt);
        dragMoved=true;
        return true;
    }
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (dragMoved) {dragMoved=false;rv.getAdapter().notifyDataSetChanged();setResult(RESULT_OK);
            WB.notifyShelfListChanged();
        }
    }
}




@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
    //restore
    if (keyCode==KeyEvent.KEYCODE_BACK && isShelfSearch) {
        isShelfSearch=false;curShelf=null;
        createAdapter(0);//shelf list
        return true;
    }
    return super.onKeyUp(keyCode, event);
}
}
