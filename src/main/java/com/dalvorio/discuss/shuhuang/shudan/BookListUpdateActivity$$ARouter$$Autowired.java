/*
 * Copies the three routed extras from the launching Intent into the matching fields of a
 * BookListUpdateActivity when ARouter injects it. dataId is read as a string. dataType and
 * dataCate keep their current field values when their int extras are absent.
 */
package com.dalvorio.discuss.shuhuang.shudan;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class BookListUpdateActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    BookListUpdateActivity substitute = (BookListUpdateActivity)target;
    substitute.dataId = substitute.getIntent().getStringExtra("dataId");
    substitute.dataType = substitute.getIntent().getIntExtra("dataType", substitute.dataType);
    substitute.dataCate = substitute.getIntent().getIntExtra("dataCate", substitute.dataCate);

  }
}
